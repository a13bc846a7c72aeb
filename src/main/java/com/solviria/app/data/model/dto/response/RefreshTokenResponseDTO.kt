/*
 * Fresh member and guest tokens, each with its expiry, returned by a refresh.
 */
package com.solviria.app.data.model.dto.response

data class RefreshTokenResponseDTO(val userToken: String, val userTokenExpire: Long)

data class GuestRefreshTokenResponseDTO(val guestToken: String, val guestTokenExpire: Long)
