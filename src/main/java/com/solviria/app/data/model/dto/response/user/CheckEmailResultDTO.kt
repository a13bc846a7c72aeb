/*
 * The server's answer on whether an email has an account and a password.
 */
package com.solviria.app.data.model.dto.response.user

data class CheckEmailResultDTO(val registered: Boolean? = null, val hasPassword: Boolean? = null)
