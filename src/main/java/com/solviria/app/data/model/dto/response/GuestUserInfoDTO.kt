/*
 * The guest's profile as the server sends it, with fields nullable.
 */
package com.solviria.app.data.model.dto.response

data class GuestUserInfoDTO(
    val guestId: String? = null,
    val readerId: String? = null,
    val maxCloneVoice: Int? = null,
)
