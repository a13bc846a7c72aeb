package listadapter

import adapter.BindingAdapter

/** The shelf's list: a [BindingAdapter] of books and groups under the names the shelf uses. */
class BookListAdapter : BindingAdapter<Any>() {
    /** Row layouts by view type. */
    val itemLayouts: MutableMap<Int, Int> get() = typeLayouts

    /** The variable each row class is bound to, by class name. */
    val modelVariables: MutableMap<String, Int> get() = variableIds

    /** Puts [updated] in the place of the first row [matches] picks; the row is bound again. */
    @Suppress("UNUSED_PARAMETER")
    fun updateWhere(updated: Any, matches: (Any) -> Boolean, payload: Any?) =
        updateItems(listOf(updated)) { _, shown -> matches(shown) }
}
