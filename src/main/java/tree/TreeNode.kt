package tree

/** One node of a collapsible tree; [level] counts its ancestors (top level is 0). */
class TreeNode<T>(val data: T?) {
    var parent: TreeNode<T>? = null
        private set
    var isExpanded: Boolean = false

    var children: MutableList<TreeNode<T>>? = null
        set(value) {
            value?.forEach { it.parent = this }
            field = value
        }

    val level: Int
        get() = parent?.let { it.level + 1 } ?: 0
}
