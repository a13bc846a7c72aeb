/*
 * A guest login as the server answers it, with every field nullable.
 */
package com.solviria.app.data.model.dto.response

data class GuestLoginInfoDTO(
    val guestId: String? = null,
    val guestToken: String? = null,
    val guestTokenExpire: Long? = null,
    val guestRefreshToken: String? = null,
)
