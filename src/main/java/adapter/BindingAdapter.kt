package adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import item.TypedItem

/**
 * List adapter that inflates a binding layout per row, sets the row's item on it and runs [bindData].
 * A [ViewTypeItem] or [TypedItem] row takes its layout from [typeLayouts]; a row's class may name its variable in
 * [variableIds]; the rest use the layout and variable given to [addType].
 */
open class BindingAdapter<T> : RecyclerView.Adapter<BindingAdapter.Holder>() {

    class Holder(private val rowBinding: ViewDataBinding) : RecyclerView.ViewHolder(rowBinding.root) {
        val context: Context get() = itemView.context

        @Suppress("UNCHECKED_CAST")
        fun <B : ViewDataBinding> getBinding(): B? = rowBinding as? B
    }

    val typeLayouts = mutableMapOf<Int, Int>()
    val variableIds = mutableMapOf<String, Int>()
    private var layoutId = 0
    private var variableId = 0
    private var onBind: (Holder.(T) -> Unit)? = null
    private val items = mutableListOf<T>()

    fun addType(layoutId: Int, variableId: Int) {
        this.layoutId = layoutId
        this.variableId = variableId
    }

    fun bindData(block: Holder.(T) -> Unit) {
        onBind = block
    }

    fun submitList(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun addItems(list: List<T>) {
        val start = items.size
        items.addAll(list)
        notifyItemRangeInserted(start, list.size)
    }

    /** Puts each updated row in the place of the first shown row [same] matches; unmatched rows are dropped. */
    fun updateItems(list: List<T>, same: (T, T) -> Boolean) {
        list.forEach { updated ->
            val index = items.indexOfFirst { same(updated, it) }
            if (index >= 0) {
                items[index] = updated
                notifyItemChanged(index)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int =
        when (val item = items[position]) {
            is ViewTypeItem -> item.viewType()
            is TypedItem -> item.getTypeValue()
            else -> null
        }?.takeIf { it in typeLayouts } ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder = Holder(
        DataBindingUtil.inflate(LayoutInflater.from(parent.context), typeLayouts[viewType] ?: layoutId, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val binding = holder.getBinding<ViewDataBinding>()!!
        binding.setVariable(variableIds[item?.javaClass?.name] ?: variableId, item)
        onBind?.invoke(holder, item)
        binding.executePendingBindings()
    }
}
