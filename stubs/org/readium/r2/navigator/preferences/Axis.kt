// Stand-in for the Readium navigator's scroll axis (not served).
package org.readium.r2.navigator.preferences

import kotlinx.serialization.Serializable

@Serializable
enum class Axis { HORIZONTAL, VERTICAL }

/** A [Preference] on one field of the preferences that [read] takes and [write] replaces. */
internal fun <P, T> fieldPreference(read: () -> P, write: (P) -> Unit, get: (P) -> T?, put: P.(T?) -> P): Preference<T> =
    object : Preference<T> {
        override val value: T? get() = get(read())
        override fun set(value: T?) = write(read().put(value))
    }
