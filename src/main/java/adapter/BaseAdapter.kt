/*
 * Keeps its own copy of the rows and inflates one layout per holder through data binding. On bind
 * it passes the row and its position to bindItem, then flushes pending bindings so the row shows
 * current values at once.
 */
package adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView

/** A list adapter whose rows are one data-bound layout; a subclass fills a row in [bindItem]. */
abstract class BaseAdapter<T, VB : ViewDataBinding>(
    private val layoutId: Int
) : RecyclerView.Adapter<BaseAdapter<T, VB>.BindingHolder>() {

    inner class BindingHolder(val binding: VB) : RecyclerView.ViewHolder(binding.root)

    private val items = mutableListOf<T>()

    /**
     * Replaces every row and redraws the whole list, with no diffing, so any change rebinds all
     * visible rows.
     */
    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun setData(list: List<T>) = setItems(list)

    abstract fun bindItem(binding: VB, item: T, position: Int)

    /** Binds the holder's row; a subclass may add to it. */
    open fun onBindViewHolder(holder: BindingHolder) {
        // Reads the holder's current adapter position instead of the position argument.
        val position = holder.bindingAdapterPosition
        bindItem(holder.binding, items[position], position)
        holder.binding.executePendingBindings()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BindingHolder =
        BindingHolder(DataBindingUtil.inflate(LayoutInflater.from(parent.context), layoutId, parent, false))

    override fun onBindViewHolder(holder: BindingHolder, position: Int) = onBindViewHolder(holder)
}
