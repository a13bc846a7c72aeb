package adapter

/** The list library's adapter as the reader dialogs name it (rows added by layout, items set). */
typealias RecyclerAdapter<T> = listadapter.MultiTypeBindingAdapter<T>
