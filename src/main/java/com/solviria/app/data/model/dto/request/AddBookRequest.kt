/*
 * Builds the request body for adding a book from a BookSource. createAddBookRequest maps each
 * source to a numeric code and puts the id list in fileId or s3Id, or puts a RecommendBookInfo in
 * sourcePdb. ExampleBook and UnknownSource give null. The second overload only renames parameters
 * and forwards them, so title stays null on that path.
 */
package com.solviria.app.data.model.dto.request

import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.data.model.book.BookSource

/**
 * groupId is the only var, so a caller can set it after the factory has built the request.
 */
data class AddBookRequest(
    val bookId: String? = null,
    val fileId: List<String>? = null,
    val source: Int,
    val s3Id: List<String>? = null,
    val title: String? = null,
    val sourcePdb: RecommendBookInfo? = null,
    var groupId: Int? = null,
) {
    /**
     * value is the integer sent as source, and no code here uses 1.
     */
    enum class AddBookSource(val value: Int) {
        //书籍来源 0代表用户自己上传，2代表第三方书城，3代表开源图书
        USER_IMPORT(0),
        THIRD_PARTY_SOURCE(2),
        OPEN_LIBRARY_SOURCE(3),
        CLASSIC_LIBRARY_SOURCE(4)
    }

    companion object {
        /**
         * For example, OpenLibrarySource with idList ["a"] gives s3Id=["a"], fileId=null and
         * source=3, so callers must handle a null result.
         */
        fun createAddBookRequest(
            bookSource: BookSource,
            idList: List<String>? = null,
            title: String? = null,
            sourcePdb: RecommendBookInfo? = null
        ): AddBookRequest? {
            var addBookRequest: AddBookRequest? = null
            when (bookSource) {
                BookSource.ExampleBook -> {
                    // No request is created for this source
                }
                BookSource.OpenLibrarySource -> {
                    addBookRequest = AddBookRequest(
                        s3Id = idList,
                        title = title,
                        source = AddBookSource.OPEN_LIBRARY_SOURCE.value,
                    )
                }
                BookSource.UnknownSource -> {
                    // No request is created for this source
                }
                BookSource.UserImport -> {
                    addBookRequest = AddBookRequest(
                        fileId = idList,
                        title = title,
                        source = AddBookSource.USER_IMPORT.value,
                    )
                }
                is BookSource.ThirdPartySource -> {
                    // This branch matches any ThirdPartySource instance by type. It fills the same
                    // fields as UserImport but uses code 2.
                    addBookRequest = AddBookRequest(
                        fileId = idList,
                        title = title,
                        source = AddBookSource.THIRD_PARTY_SOURCE.value,
                    )
                }
                BookSource.ClassicLibrarySource -> {
                    // This source ignores idList and title, and sends only sourcePdb with code 4.
                    addBookRequest = AddBookRequest(
                        source = AddBookSource.CLASSIC_LIBRARY_SOURCE.value,
                        sourcePdb = sourcePdb
                    )
                }
            }
            return addBookRequest
        }

        /** [createAddBookRequest] under the names the shelf repository passes. */
        fun createAddBookRequest(
            source: BookSource,
            s3Ids: List<String>? = null,
            recommendBookInfo: RecommendBookInfo? = null,
        ): AddBookRequest? = createAddBookRequest(bookSource = source, idList = s3Ids, sourcePdb = recommendBookInfo)
    }
}
