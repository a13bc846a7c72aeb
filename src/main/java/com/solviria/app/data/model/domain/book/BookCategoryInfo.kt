package com.solviria.app.data.model.domain.book

import java.io.Serializable

/** A genre of the book store; id "0" is the "all" entry the category page puts first. */
data class BookCategoryInfo(
    val genreId: String,
    val genreName: String? = null,
    val cover: String? = null,
) : Serializable {
    companion object {
        const val ALL_CATEGORY_ID = "0"

        fun buildAllCategoryItem(name: String) = BookCategoryInfo(ALL_CATEGORY_ID, name)

        /** A blank entry for the loading skeleton. */
        fun createDemoCategoryInfo() = BookCategoryInfo(genreId = "", genreName = "")
    }
}
