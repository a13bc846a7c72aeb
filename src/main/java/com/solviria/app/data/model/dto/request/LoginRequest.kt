package com.solviria.app.data.model.dto.request

/** A platform login: [codeType] names the platform, [code] is its token or code. */
data class LoginRequest(val codeType: Int, val code: String)

data class FeedbackRequest(val email: String, val question: String, val score: String)
