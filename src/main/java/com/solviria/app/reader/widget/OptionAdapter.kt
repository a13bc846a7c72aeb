/*
 * Lists error options in a RecyclerView with multi-selection. A row click toggles that row's
 * position in selectedPositions, rebinds every row to refresh its check icon and highlight, then
 * reports the clicked option. Selection is stored by position, not by item, and replacing items
 * keeps the stored positions, so selectedItems filters out any that fall outside the new list.
 */
package com.solviria.app.reader.widget

import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import app.reader.databinding.ItemErrorOptionBinding

class OptionAdapter(
    private val onItemClick: (TtsErrorCommitDialog.ErrorOption) -> Unit = {},
) : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {
    var items: List<TtsErrorCommitDialog.ErrorOption> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val selectedPositions = mutableSetOf<Int>()

    // Follows the set's iteration order; mutableSetOf gives a LinkedHashSet, so this is the order
    // in which positions were added.
    val selectedItems: List<TtsErrorCommitDialog.ErrorOption>
        get() = selectedPositions.mapNotNull {
            if (it in items.indices) items[it] else null
        }

    inner class OptionViewHolder(private val binding: ItemErrorOptionBinding) :
        RecyclerView.ViewHolder(binding.root) {

        init {
            binding.root.setOnClickListener {
                // NO_POSITION appears while the holder is detached or its data is awaiting layout;
                // skipping it avoids toggling a stale row.
                val pos = adapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    if (selectedPositions.contains(pos)) {
                        selectedPositions.remove(pos)
                    } else {
                        selectedPositions.add(pos)
                    }
                    notifyDataSetChanged()
                    // Called after the toggle for both selection and deselection, so the callback
                    // already sees the updated selectedItems.
                    onItemClick(items[pos])
                }
            }
        }

        fun bind(item: TtsErrorCommitDialog.ErrorOption, position: Int) {
            binding.optionName.text = item.name
            binding.checkIcon.setImageResource(
                if (selectedPositions.contains(position)) R.drawable.ic_checked else R.drawable.ic_not_check
            )
            binding.root.setBackgroundColor(
                if (selectedPositions.contains(position))
                    ContextCompat.getColor(binding.root.context, R.color.reader_tts_error_commit_item_selected_bg)
                else
                    Color.TRANSPARENT
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
        val binding = ItemErrorOptionBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return OptionViewHolder(binding)
    }

    override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
        holder.bind(items[position], position)
    }

    override fun getItemCount() = items.size

    // Renamed for the JVM because the items property setter already compiles to setItems with the
    // same signature.
    @JvmName("setItemsFn")
    fun setItems(list: List<TtsErrorCommitDialog.ErrorOption>) {
        items = list
    }
}
