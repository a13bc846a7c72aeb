// Stand-in for the Readium navigator's single editable preference (not served): its set value,
// null when unset, and a setter.
package org.readium.r2.navigator.preferences

interface Preference<T> {
    val value: T?

    fun set(value: T?)
}
