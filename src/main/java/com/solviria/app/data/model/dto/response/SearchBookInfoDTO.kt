package com.solviria.app.data.model.dto.response

/** A book a store search found; [format] lists its file formats, comma-separated. */
data class SearchBookInfoDTO(
    val title: String,
    val author: String? = null,
    val publisher: String? = null,
    val year: String? = null,
    val language: String? = null,
    val fileSize: Long? = null,
    val description: String? = null,
    val format: String? = null,
    val price: String? = null,
    val priceUnit: String? = null,
    val cover: String? = null,
    val drm: Boolean? = null,
    val s3Id: String? = null,
    val md5: String? = null,
    val storeId: String? = null,
    val storeName: String? = null,
    val downloadUrl: String? = null,
    val detailUrl: String? = null,
)
