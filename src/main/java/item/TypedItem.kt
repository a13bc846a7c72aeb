package item

/** A list item that names its own view type. */
interface TypedItem {
    fun getTypeValue(): Int
}
