package listadapter

import adapter.BindingAdapter

/** A [BindingAdapter] under the names the home rows use. */
class MultiTypeBindingAdapter<T> : BindingAdapter<T>() {
    /** Rows are [layoutId], their item set as [variableId]. */
    fun addItemLayout(layoutId: Int, variableId: Int) = addType(layoutId, variableId)

    fun submitData(list: List<T>) = submitList(list)

    /** Puts [updated] in the place of the first row [matches] picks; the row is bound again. */
    @Suppress("UNUSED_PARAMETER")
    fun updateItem(updated: T, matches: (T) -> Boolean, payload: String?) =
        updateItems(listOf(updated)) { _, shown -> matches(shown) }

    /** Rows are [layoutId], their item set as [variableId] (the reader dialogs' name). */
    fun addLayout(layoutId: Int, variableId: Int) = addType(layoutId, variableId)

    fun setItems(list: List<T>) = submitList(list)
}
