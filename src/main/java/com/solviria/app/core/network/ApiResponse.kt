package com.solviria.app.core.network

/** The server's envelope: code 0 is success; data is the payload. */
data class ApiResponse<T>(
    val code: Int = -1,
    val message: String? = null,
    val data: T? = null,
)
