package com.solviria.app.core.model

/** Outcome of a data call: data, a server failure (code and message), no data, or an exception. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failed(val errorCode: Int, val errorMsg: String?) : Result<Nothing>()
    data class EmptyData(val msg: String? = null) : Result<Nothing>()
    data class Error(val exception: Exception) : Result<Nothing>()
    data object Idle : Result<Nothing>()
}

/** Carries a non-success over to another data type; a success becomes [successValue] or EmptyData. */
fun <R> Result<*>.convertFailure(successValue: R? = null): Result<R> = when (this) {
    is Result.Success -> if (successValue != null) Result.Success(successValue) else Result.EmptyData()
    is Result.Failed -> this
    is Result.EmptyData -> this
    is Result.Error -> this
    Result.Idle -> Result.Idle
}

fun <R> Result<*>.convertError(): Result<R> = convertFailure()

/** Null for a success, else the same failure under another data type. */
fun <R> Result<*>.toFailureOrNull(): Result<R>? = if (this is Result.Success) null else convertFailure()

inline fun <T, R> Result<T>.mapSuccess(transform: (T) -> R): Result<R> = when (this) {
    is Result.Success -> Result.Success(transform(data))
    else -> convertFailure()
}

inline fun <T, R> Result<T>.mapResult(transform: (T) -> R): Result<R> = mapSuccess(transform)

/** A non-success as a failure of another type; a success gives [value]. */
fun <R> Result<*>.mapAsFailureStateWith(value: R): Result<R> = convertFailure(value)

/** The data of a success; any other state throws. */
fun <T> requireData(result: Result<T>): T = when (result) {
    is Result.Success -> result.data
    is Result.Failed -> throw IllegalStateException("code=${result.errorCode} msg=${result.errorMsg}")
    is Result.EmptyData -> throw IllegalStateException(result.msg ?: "empty data")
    is Result.Error -> throw result.exception
    Result.Idle -> throw IllegalStateException("idle")
}

fun <T> Result<T>.unwrap(): T = requireData(this)

/** The data of a success, or null for any other state. */
@JvmName("unwrapOrNull")
fun <T> unwrap(result: Result<T>): T? = (result as? Result.Success)?.data
