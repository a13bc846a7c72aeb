/*
 * Request bodies for the email account check and for submitting attributions.
 */
package com.solviria.app.data.model.dto.request.user

data class CheckEmailRequest(val email: String)

data class SubmitAttributionsRequest(val reason: String, val remark: String)
