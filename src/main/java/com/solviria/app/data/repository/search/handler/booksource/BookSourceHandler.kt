/*
 * Publishes the store's book sources through one StateFlow that starts as Idle. loadBookSourceInfo
 * shows the copy saved in preferences first, then asks the server when nothing usable is saved or
 * a refresh is requested. A refresh writes the server's list to preferences before publishing it.
 * A submit sends the enabled source ids and the count per source, and only on success saves and
 * publishes the submitted choice.
 */
package com.solviria.app.data.repository.search.handler.booksource

import com.solviria.app.core.model.Result
import com.solviria.app.core.model.convertFailure
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.remote.search.SearchBookApiSource
import com.solviria.app.data.model.domain.search.BookSourceInfo
import com.solviria.app.data.model.mapper.toBookSourceInfo
import com.solviria.app.data.model.mapper.toBookSourceInfoPref
import com.solviria.app.data.model.pref.BookSourceInfoPref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger
import provider.SearchPreferenceProvider

/**
 * The store's book sources: the choice kept on the device is shown first, the server's list
 * replaces it on refresh, and a submitted choice is sent to the server and kept.
 */
class BookSourceHandler(
    private val preferenceProvider: SearchPreferenceProvider,
    private val searchBookApiSource: SearchBookApiSource,
) : IBookSourceHandler {
    /**
     * Every BookSourceInfo built here gets capture-count bounds of 1 to 20. The default of 5 is
     * passed only when the info is built from server data.
     */
    private companion object {
        const val TAG = "BookSourceHandler"
        const val MIN_CAPTURE_COUNT = 1
        const val MAX_CAPTURE_COUNT = 20
        const val DEFAULT_CAPTURE_COUNT = 5
    }

    /**
     * Reads and writes the stored form BookSourceInfoPref, not the domain type; the mappers
     * convert between the two.
     */
    private val adapter = MoshiProvider.moshi().adapter(BookSourceInfoPref::class.java)

    private val _bookSourceInfoFlow = MutableStateFlow<Result<BookSourceInfo>>(Result.Idle)
    override val bookSourceInfoFlow: StateFlow<Result<BookSourceInfo>> = _bookSourceInfoFlow.asStateFlow()

    override suspend fun loadBookSourceInfo(refresh: Boolean) {
        // Missing or malformed JSON throws inside runCatching and becomes null, which is treated
        // as nothing saved.
        val saved = runCatching { adapter.fromJson(preferenceProvider.get().getBookSourceInfoJson()) }.getOrNull()
        // A saved list with no sources counts as nothing saved, so the server is asked instead.
        if (saved != null && saved.bookSourceList.isNotEmpty()) {
            _bookSourceInfoFlow.value = Result.Success(saved.toBookSourceInfo(MIN_CAPTURE_COUNT, MAX_CAPTURE_COUNT))
            // Without refresh the saved copy is final. With refresh it is shown at once and then
            // replaced if the server answers.
            if (!refresh) return
        }
        // Reached when nothing usable was saved or a refresh was requested.
        refreshBookSourceInfo()
    }

    override suspend fun refreshBookSourceInfo() {
        val result = searchBookApiSource.getStoreInfo()
        Logger.d(TAG, "refreshBookSourceInfo: result=$result")
        if (result is Result.Success) {
            val info = result.data.toBookSourceInfo(MIN_CAPTURE_COUNT, MAX_CAPTURE_COUNT, DEFAULT_CAPTURE_COUNT)
            // Saved before it is published, so the next load without refresh reads the same list.
            save(info)
            _bookSourceInfoFlow.value = Result.Success(info)
        } else if (_bookSourceInfoFlow.value !is Result.Success) {
            // A failed refresh keeps sources already shown.
            _bookSourceInfoFlow.value = result.convertFailure()
        }
    }

    override suspend fun submitBookSource(bookSourceInfo: BookSourceInfo): Result<Any?> {
        // The server takes the enabled source ids and the count per source.
        val content = MoshiProvider.moshi().adapter(Map::class.java).toJson(
            mapOf(
                "stores" to bookSourceInfo.bookSourceList.filter { it.enable }.map { it.id },
                "size" to bookSourceInfo.captureCountEachSource,
            )
        )
        // On failure, preferences and the flow keep the previous choice, and the caller gets the
        // failure result.
        val result = searchBookApiSource.submitBookSource(content)
        if (result is Result.Success) {
            save(bookSourceInfo)
            _bookSourceInfoFlow.value = Result.Success(bookSourceInfo)
        }
        return result
    }

    private suspend fun save(info: BookSourceInfo) =
        preferenceProvider.get().saveBookSourceInfoJson(adapter.toJson(info.toBookSourceInfoPref()))
}
