package com.solviria.app.data.model.domain.book

import java.io.Serializable

/** A book the store recommends; passed to its detail page and sent back when added to the shelf. */
data class RecommendBookInfo(
    val id: String,
    val title: String? = null,
    val author: String? = null,
    val cover: String? = null,
    val description: String? = null,
) : Serializable {
    companion object {
        /** The placeholder shown while the recommendations load. */
        fun createDemoBookInfo() = RecommendBookInfo(id = "")
    }
}
