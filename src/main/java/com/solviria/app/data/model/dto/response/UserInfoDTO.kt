/*
 * The member's profile as the server sends it, with every field nullable.
 */
package com.solviria.app.data.model.dto.response

data class UserInfoDTO(
    val nickname: String? = null,
    val avatar: String? = null,
    val email: String? = null,
    val readerId: String? = null,
    val maxCloneVoice: Int? = null,
)
