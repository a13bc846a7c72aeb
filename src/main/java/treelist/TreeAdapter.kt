package treelist

import tree.TreeNode

/** A list showing the visible rows of a tree: top nodes, and the children of expanded ones. */
interface TreeAdapter<T> {
    val items: List<TreeNode<T>>

    /** Expands a collapsed node or collapses an expanded one, and refreshes the rows. */
    fun toggle(node: TreeNode<T>)
}
