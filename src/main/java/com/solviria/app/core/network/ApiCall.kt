package com.solviria.app.core.network

import com.solviria.app.core.model.Result

/**
 * Runs one API call: code 0 with a payload gives Success, code 0 without one gives EmptyData, any
 * other code gives Failed with the server's code and message; a thrown exception gives Error.
 */
suspend fun <T> apiCall(call: suspend () -> ApiResponse<T>): Result<T> = try {
    val response = call()
    val data = response.data
    when {
        response.code != 0 -> Result.Failed(response.code, response.message)
        data == null -> Result.EmptyData(response.message)
        else -> Result.Success(data)
    }
} catch (e: kotlin.coroutines.cancellation.CancellationException) {
    throw e
} catch (e: Exception) {
    Result.Error(e)
}
