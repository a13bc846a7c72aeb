/*
 * Fetches recommendations, genres and category pages through apiCall, maps each DTO to a domain
 * object and publishes the lists through three StateFlows. A successful load replaces the whole
 * wrapper and carries a version one higher than the one it replaces. A failed call changes no
 * flow, so observers keep what they last saw. The first-page map gathers one entry per category
 * across calls.
 */
package com.solviria.app.data.repository.recommend

import app.api.BookStoreApi
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.mapResult
import com.solviria.app.core.network.apiCall
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.dto.response.RecommendBookInfoDTO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The classical library's recommendations and genres from the store API; each load bumps its version. */
class RecommendRepository(private val api: BookStoreApi) : IRecommendRepository() {
    /**
     * Null data means the list was never loaded; the early return in requestRecommendBookList
     * checks exactly that.
     */
    private val recommendFlow = MutableStateFlow(VersionDataWrapper<List<RecommendBookInfo>?>(null))
    private val categoryFlow = MutableStateFlow(VersionDataWrapper<List<BookCategoryInfo>?>(null))
    /**
     * Starts as an empty map rather than null; requestBookInCategoryListFirstPage adds or replaces
     * entries and never removes them.
     */
    private val firstPageFlow = MutableStateFlow(VersionDataWrapper<Map<String?, List<RecommendBookInfo>>>(emptyMap()))

    override fun getRecommendInfoListWrapperFlow(): StateFlow<VersionDataWrapper<List<RecommendBookInfo>?>> = recommendFlow

    override fun getBookCateListWrapperFlow(): StateFlow<VersionDataWrapper<List<BookCategoryInfo>?>> = categoryFlow

    override val firstPageBookListInCategoryWrapperFlow: StateFlow<VersionDataWrapper<Map<String?, List<RecommendBookInfo>>>> = firstPageFlow

    /** Without [refresh], a list already loaded is kept. */
    override suspend fun requestRecommendBookList(refresh: Boolean) {
        // Only null counts as not loaded, so an empty list from the server also skips the call
        // unless refresh is set.
        if (!refresh && recommendFlow.value.data != null) return
        // apiCall turns the request into a Result; only Success below changes the flow.
        val result = apiCall { api.getClassicalRecommendations() }
        if (result is Result.Success) {
            // Version 3 becomes 4, for example, so a collector comparing versions sees a new load
            // even when the list is equal to the old one.
            recommendFlow.value = VersionDataWrapper(result.data.map { it.toRecommendBookInfo() }, recommendFlow.value.version + 1)
        }
    }

    override suspend fun requestBookCategoryList(refresh: Boolean) {
        // Same skip rule as the recommendations: null means not loaded.
        if (!refresh && categoryFlow.value.data != null) return
        val result = apiCall { api.getClassicalGenres() }
        if (result is Result.Success) {
            categoryFlow.value = VersionDataWrapper(result.data.map { BookCategoryInfo(it.id, it.name) }, categoryFlow.value.version + 1)
        }
    }

    /** Each request asks the server (the pages refresh through it); the page is kept per category (all books under ALL_CATEGORY_ID, the id the category page reads). */
    override suspend fun requestBookInCategoryListFirstPage(categoryId: String?, pageSize: Int, refresh: Boolean): Result<List<RecommendBookInfo>?> {
        // Page numbers start at 1 here.
        val result = requestBookInCategoryList(categoryId, 1, pageSize)
        if (result is Result.Success) {
            val old = firstPageFlow.value
            // Adding a pair to the map replaces any entry under that key. A null category and an
            // explicit ALL_CATEGORY_ID therefore share one entry. The refresh argument is not
            // read.
            firstPageFlow.value = VersionDataWrapper(old.data + ((categoryId ?: BookCategoryInfo.ALL_CATEGORY_ID) to result.data), old.version + 1)
        }
        // The caller gets the same Result the flow was built from, failure included.
        return result
    }

    /** A null category asks for all books. */
    override suspend fun requestBookInCategoryList(categoryId: String?, pageNum: Int, pageSize: Int): Result<List<RecommendBookInfo>> =
        apiCall { api.getClassicalBookList(categoryId ?: BookCategoryInfo.ALL_CATEGORY_ID, pageNum, pageSize) }
            .mapResult { list -> list.map { it.toRecommendBookInfo() } }

    /**
     * Copies the DTO's five fields one to one.
     */
    private fun RecommendBookInfoDTO.toRecommendBookInfo() = RecommendBookInfo(id, title, author, cover, description)
}
