package up

/** A list item that names the row type it is shown with. */
interface ViewTypeItem {
    fun viewType(): Int
}
