// Stand-in for the Readium toolkit's Url (not served): a relative or absolute URL string.
package org.readium.r2.shared.util

import java.net.URI

open class Url protected constructor(protected val uri: URI) {
    val path: String? get() = uri.path
    val filename: String? get() = path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }

    fun removeFragment(): Url = Url(URI(uri.scheme, uri.schemeSpecificPart, null))

    fun resolve(url: Url): Url = invoke(uri.resolve(url.uri))

    override fun toString(): String = uri.toString()
    override fun equals(other: Any?): Boolean = other is Url && other.toString() == toString()
    override fun hashCode(): Int = toString().hashCode()

    companion object {
        /** Parses [url]; null when it is not a valid URL. */
        operator fun invoke(url: String): Url? = runCatching { invoke(URI(url)) }.getOrNull()

        /** A relative URL from a file path, its segments percent-encoded. */
        fun fromDecodedPath(path: String): Url? = runCatching { invoke(URI(null, null, path, null)) }.getOrNull()

        private fun invoke(uri: URI): Url = if (uri.isAbsolute) AbsoluteUrl(uri) else Url(uri)
    }
}

class AbsoluteUrl internal constructor(uri: URI) : Url(uri) {
    val scheme: String get() = uri.scheme
}
