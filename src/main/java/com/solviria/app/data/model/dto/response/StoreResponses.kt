package com.solviria.app.data.model.dto.response

/** A genre of the classical library. */
data class BookCategoryInfoDTO(val id: String, val name: String? = null)

/** The store's sources, those the user enabled, and how many results each source gives. */
data class BookSourceInfoDTO(
    val stores: List<StoreDTO>,
    val userStores: List<StoreDTO>? = null,
    val size: Int? = null,
) {
    data class StoreDTO(val id: String, val name: String)
}

/** A book the store recommends; sent back as the source of an add request. */
data class RecommendBookInfoDTO(
    val id: String,
    val title: String? = null,
    val author: String? = null,
    val cover: String? = null,
    val description: String? = null,
)
