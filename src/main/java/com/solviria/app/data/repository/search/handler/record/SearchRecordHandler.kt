/*
 * Keeps a most-recent-first search history in a state flow and mirrors each change to preferences
 * as Moshi JSON. Add and delete compute a new list from the flow's current value, publish it at
 * once, then launch the write on the application scope. Load reads the stored JSON once and
 * replaces the flow's value. Because edits start from whatever the flow holds, running load first
 * keeps stored records in the list.
 */
package com.solviria.app.data.repository.search.handler.record

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.search.SearchRecord
import provider.SearchPreferenceProvider
import logging.Logger
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchRecordHandler(
    private val applicationScope: CoroutineScope,
    private val preferenceProvider: SearchPreferenceProvider
) : ISearchRecordHandler {
    companion object {
        private const val TAG = "SearchRecordHandler"
        /**
         * Caps the list after an add: entries past index 19 are dropped.
         */
        private const val MAX_SEARCH_RECORD_COUNT = 20
    }

    private val _searchRecordListFlow = MutableStateFlow<List<SearchRecord>>(emptyList())
    override val searchRecordListFlow: StateFlow<List<SearchRecord>> = _searchRecordListFlow.asStateFlow()

    override fun addOrUpdateSearchRecordList(text: String) {
        Logger.d(TAG, "addOrUpdateSearchRecordList: text=$text")
        val oldList = _searchRecordListFlow.value
        // Matching is exact text equality, and -1 means the text is new.
        val existedIndex = oldList.indexOfFirst {
            it.text == text
        }
        val newList = oldList.toMutableList()
        // For example, adding b to [a, b, c] gives [b, a, c], which reuses the existing record
        // instead of creating a new one.
        if (existedIndex > -1) {
            val existedSearchRecord = newList.removeAt(existedIndex)
            newList.add(0, existedSearchRecord)
        } else {
            newList.add(0, SearchRecord(text))
        }
        // With 20 records and a new text, the list reaches 21, and subList keeps the first 20,
        // dropping the oldest from the end.
        val limitSizeNewList = if (newList.size > MAX_SEARCH_RECORD_COUNT) newList.subList(0, MAX_SEARCH_RECORD_COUNT) else newList
        // The flow is updated before saving, so collectors see the change immediately while the
        // write runs later.
        _searchRecordListFlow.value = limitSizeNewList
        applicationScope.launch {
            val preference = preferenceProvider.get()
            val json = try{
                val moshi = MoshiProvider.moshi()
                // Resolve the generic list type from the token's superclass
                val type = (object : MoshiProvider.JsonTypeToken<MutableList<SearchRecord>>(){}
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                moshi
                    .adapter<MutableList<SearchRecord>>(type)
                    .indent("")
                    .toJson(limitSizeNewList)
            }catch (e:Exception) {
               // On a serialization failure, an empty string is saved, which load treats as having
               // nothing to restore.
               e.printStackTrace()
                ""
            }
            preference.saveSearchRecordJson(json)
        }
    }

    override fun deleteSearchRecord(text: String) {
        Logger.d(TAG, "deleteSearchRecord: text=$text")
        val oldList = _searchRecordListFlow.value
        // Removes every record with this text; an unknown text yields an equal list, but a save
        // still runs.
        val newList = oldList.filter {
            it.text != text
        }
        _searchRecordListFlow.value = newList
        applicationScope.launch {
            val preference = preferenceProvider.get()
            val json = try{
                val moshi = MoshiProvider.moshi()
                // Resolve the generic list type from the token's superclass
                val type = (object : MoshiProvider.JsonTypeToken<List<SearchRecord>>(){}
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                moshi
                    .adapter<List<SearchRecord>>(type)
                    .indent("")
                    .toJson(newList)
            }catch (e:Exception) {
                e.printStackTrace()
                ""
            }
            preference.saveSearchRecordJson(json)
        }
    }

    override suspend fun loadSearchRecordList() {
        Logger.d(TAG, "loadSearchRecordList")
        // An empty stored string means nothing to restore, and the flow keeps its current value.
        val json = preferenceProvider.get().getSearchRecordListJson()
        if (json.isNotEmpty()) {
            val list = try{
                val moshi = MoshiProvider.moshi()
                // Resolve the generic list type from the token's superclass
                val type = (object : MoshiProvider.JsonTypeToken<List<SearchRecord>>(){}
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                moshi
                    .adapter<List<SearchRecord>>(type)
                    .fromJson(json)
            }catch (e:Exception) {
                e.printStackTrace()
                null
            }
            // A parse exception or a null result from fromJson returns early, leaving the current
            // list in place.
            list ?: return
            // Replaces the flow's list with the stored one as decoded, without applying the
            // 20-record cap.
            _searchRecordListFlow.value = list
        }
    }
}
