/*
 * Keeps a private copy of the rows, which setItems replaces in full. onCreateViewHolder inflates
 * layoutId into a binding and runs onHolderCreated once. onBindViewHolder then hands the binding,
 * the row and its position to the subclass's bind.
 */
package base

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/** A list adapter whose rows are one data-bound layout; subclasses fill a row in [bind]. */
abstract class BaseBindingAdapter<T, VB : ViewDataBinding>(
    private val layoutId: Int
) : RecyclerView.Adapter<BaseBindingAdapter<T, VB>.BindingHolder>() {

    inner class BindingHolder(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    /**
     * The list is copied in setItems, so later edits to the caller's list show only after another
     * setItems.
     */
    private val items = mutableListOf<T>()

    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    abstract fun bind(binding: VB, item: T, position: Int)

    /** Called once per holder, after its binding is inflated. */
    open fun onHolderCreated(holder: BindingHolder) {}

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder {
        // attachToParent is false because RecyclerView adds the row view itself.
        val binding = DataBindingUtil.inflate<VB>(LayoutInflater.from(parent.context), layoutId, parent, false)
        return BindingHolder(binding).also { onHolderCreated(it) }
    }

    override fun onBindViewHolder(holder: BindingHolder, position: Int) {
        bind(holder.binding, items[position], position)
    }
}
