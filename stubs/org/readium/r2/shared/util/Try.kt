// Stand-in for the Readium toolkit's Try (not served): a success value or a failure value.
package org.readium.r2.shared.util

/**
 * A result holding either a success or a failure value; map, fold and the callbacks branch on
 * which one it is, and getOrElse recovers failures.
 */
sealed class Try<out S, out F> {
    class Success<out S, out F>(val value: S) : Try<S, F>()
    class Failure<out S, out F>(val value: F) : Try<S, F>()

    val isSuccess: Boolean get() = this is Success
    val isFailure: Boolean get() = this is Failure

    fun getOrNull(): S? = (this as? Success)?.value
    fun failureOrNull(): F? = (this as? Failure)?.value

    inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> Failure(value)
    }

    inline fun <R> fold(onSuccess: (S) -> R, onFailure: (F) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(value)
    }

    inline fun onSuccess(action: (S) -> Unit): Try<S, F> = apply { if (this is Success) action(value) }
    inline fun onFailure(action: (F) -> Unit): Try<S, F> = apply { if (this is Failure) action(value) }

    companion object {
        fun <S> success(value: S): Try<S, Nothing> = Success(value)
        fun <F> failure(value: F): Try<Nothing, F> = Failure(value)
    }
}

inline fun <S, F> Try<S, F>.getOrElse(onFailure: (F) -> S): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> onFailure(value)
}

/** The value, or throws the failure (wrapped when it is not a Throwable). */
fun <S, F> Try<S, F>.getOrThrow(): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> throw (value as? Throwable ?: (value as? Error)?.let { ErrorException(it) } ?: IllegalStateException(value.toString()))
}
