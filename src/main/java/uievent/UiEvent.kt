package uievent

/** A change to a shown list: rows added at the end, rows changed in place, rows removed, or all cleared. */
sealed class UiEvent<T> {
    data class Append<T>(val items: List<T>) : UiEvent<T>()
    data class Update<T>(val items: List<T>) : UiEvent<T>()
    data class Remove<T>(val items: List<T>) : UiEvent<T>()
    class Reset<T> : UiEvent<T>()
}
