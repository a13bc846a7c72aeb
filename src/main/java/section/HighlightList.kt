package section

/** The home page's single-row sections: the list adapter of one bound layout. */
typealias HighlightList<T, VB> = adapter.BaseAdapter<T, VB>
