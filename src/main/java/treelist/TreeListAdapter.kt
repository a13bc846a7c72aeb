/*
 * Flattens a tree into this adapter's rows depth first: each node is followed by its children, but
 * only when it is expanded. The rows are built once when the adapter is created. Each toggle flips
 * a node's expanded state and then calls reset, which rebuilds the whole list. Subclasses draw
 * each row through bindItem.
 */
package treelist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tree.TreeNode
import viewholder.ViewHolder

/** RecyclerView adapter over a tree's visible rows; each row is inflated from [layoutId]. */
abstract class TreeListAdapter<T>(
    private val context: Context,
    private val layoutId: Int,
    override val items: List<TreeNode<T>>
) : RecyclerView.Adapter<ViewHolder>(), TreeAdapter<T> {
    private val rows = mutableListOf<TreeNode<T>>()

    init {
        // The first walk fills the rows before the list asks for a count, so the first layout
        // already has them.
        collect(items)
    }

    /**
     * The adapter is passed in so a row's click handler can call toggle on it.
     */
    abstract fun bindItem(adapter: TreeAdapter<T>, holder: ViewHolder, position: Int, treeNode: TreeNode<T>)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        bindItem(this, holder, position, rows[position])
    }

    override fun getItemCount(): Int = rows.size

    fun getItem(position: Int): TreeNode<T>? = rows.getOrNull(position)

    /** Row of the visible node holding [data], or -1. */
    fun getIndexOf(data: T): Int = rows.indexOfFirst { it.data == data }

    /** Rebuilds the visible rows from the nodes' expanded state. */
    @Suppress("NotifyDataSetChanged")
    fun reset() {
        rows.clear()
        // With A expanded holding B and C, and D collapsed, the rows become A, B, C, D in that
        // order.
        collect(items)
        // The rebuild can add or drop any number of rows, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    override fun toggle(node: TreeNode<T>) {
        node.isExpanded = !node.isExpanded
        reset()
    }

    private fun collect(nodes: List<TreeNode<T>>?) {
        nodes?.forEach {
            rows.add(it)
            // A collapsed node's subtree is skipped, but its descendants keep their own expanded
            // flags for when it opens again.
            if (it.isExpanded) collect(it.children)
        }
    }
}
