package state

/** Values kept in the order they came, the latest last. */
class StateHolder<T> {
    private val values = mutableListOf<T>()

    /** A copy of the values kept. */
    fun recent(): List<T> = values.toList()
}
