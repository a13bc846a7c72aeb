package com.solviria.app.data.model.dto.response

/** A member login as the server answers it. */
data class LoginInfoDTO(
    val userId: String? = null,
    val userToken: String? = null,
    val userTokenExpire: Long? = null,
    val refreshToken: String? = null,
    val guestRefreshToken: String? = null,
    val newUser: Boolean? = null,
)
