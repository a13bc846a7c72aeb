/*
 * Declares the contract for a search history: a state flow of current records, a suspend load from
 * storage, and add-or-promote and delete operations keyed by text.
 */
package com.solviria.app.data.repository.search.handler.record

import com.solviria.app.data.model.domain.search.SearchRecord
import kotlinx.coroutines.flow.StateFlow

interface ISearchRecordHandler {
    /**
     * 搜索记录列表
     */
    val searchRecordListFlow: StateFlow<List<SearchRecord>>

    /**
     * 加载本地存储的搜索记录
     */
    suspend fun loadSearchRecordList()

    /**
     * 插入或者更新搜索记录
     */
    fun addOrUpdateSearchRecordList(text: String)

    /**
     * 删除搜索记录
     */
    fun deleteSearchRecord(text: String)
}
