package com.solviria.app.data.repository.recommend

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import kotlinx.coroutines.flow.StateFlow

/**
 * The store's recommended books and its categories with their books. An abstract class, as its
 * callers read the flows both as properties and through getters.
 */
abstract class IRecommendRepository {
    abstract fun getRecommendInfoListWrapperFlow(): StateFlow<VersionDataWrapper<List<RecommendBookInfo>?>>

    abstract fun getBookCateListWrapperFlow(): StateFlow<VersionDataWrapper<List<BookCategoryInfo>?>>

    @get:JvmName("recommendInfoListWrapper")
    val recommendInfoListWrapperFlow: StateFlow<VersionDataWrapper<List<RecommendBookInfo>?>>
        get() = getRecommendInfoListWrapperFlow()

    @get:JvmName("bookCateListWrapper")
    val bookCateListWrapperFlow: StateFlow<VersionDataWrapper<List<BookCategoryInfo>?>>
        get() = getBookCateListWrapperFlow()

    /** The first page of each category, by category id (all books under BookCategoryInfo.ALL_CATEGORY_ID). */
    abstract val firstPageBookListInCategoryWrapperFlow: StateFlow<VersionDataWrapper<Map<String?, List<RecommendBookInfo>>>>

    abstract suspend fun requestRecommendBookList(refresh: Boolean = false)

    abstract suspend fun requestBookCategoryList(refresh: Boolean = false)

    abstract suspend fun requestBookInCategoryListFirstPage(categoryId: String?, pageSize: Int, refresh: Boolean): Result<List<RecommendBookInfo>?>

    abstract suspend fun requestBookInCategoryList(categoryId: String?, pageNum: Int, pageSize: Int): Result<List<RecommendBookInfo>>
}
