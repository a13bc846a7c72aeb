// Stand-in for the Readium navigator's single editable preference (not served): its set value,
// null when unset, the value in force, and a setter.
package org.readium.r2.navigator.preferences

interface Preference<T> {
    val value: T?

    /** The value in force: the set one, else what the settings fall back to. */
    val effectiveValue: T? get() = value

    fun set(value: T?)
}

/** A preference whose values lie in a range, such as speed or pitch. */
interface RangePreference<T> : Preference<T>

/** This preference seen through [from], written back through [to]. */
fun <T, V> Preference<T>.map(from: (T) -> V, to: (V) -> T): Preference<V> = object : Preference<V> {
    override val value: V? get() = this@map.value?.let(from)

    @Suppress("UNCHECKED_CAST")
    override fun set(value: V?) = this@map.set(to(value as V))
}
