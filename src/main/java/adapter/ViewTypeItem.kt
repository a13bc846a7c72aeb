package adapter

/** A list row that names its own view type: the one interface, imported here and from `up`. */
typealias ViewTypeItem = up.ViewTypeItem
