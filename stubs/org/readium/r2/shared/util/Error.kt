// Stand-in for the Readium toolkit's Error types (not served).
package org.readium.r2.shared.util

/**
 * Errors carrying a message and an optional cause.
 */
interface Error {
    val message: String
    val cause: Error?
}

class ThrowableError<E : Throwable>(val throwable: E) : Error {
    override val message: String get() = throwable.message ?: throwable.toString()
    override val cause: Error? = null
}

class DebugError(override val message: String, override val cause: Error? = null) : Error

class ErrorException(val error: Error) : Exception(error.message)
