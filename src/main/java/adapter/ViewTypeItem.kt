package adapter

/** A list row that names its own view type. */
interface ViewTypeItem {
    fun viewType(): Int
}
