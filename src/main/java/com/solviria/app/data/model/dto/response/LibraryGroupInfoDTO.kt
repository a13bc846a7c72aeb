/*
 * A shelf group as the server sends it; only groupId is never null.
 */
package com.solviria.app.data.model.dto.response

data class LibraryGroupInfoDTO(
    val groupId: Int,
    val groupName: String?,
    val pinned: Boolean? = null,
    val pinTime: Long? = null,
    val createdAt: Long? = null,
    val updatedAt: Long? = null,
)
