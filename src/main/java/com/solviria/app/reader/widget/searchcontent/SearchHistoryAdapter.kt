/*
 * Shows past query strings as padded grey text chips in a list laid out by a FlexboxLayoutManager.
 * The adapter keeps its own list of the strings, which setData replaces as a whole. Each bound
 * chip reports its query and its current adapter position to the callback given at construction.
 */
package com.solviria.app.reader.widget.searchcontent

import android.annotation.SuppressLint
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayoutManager

/** Past queries as chips; tapping one hands it and its position to [onItemClick]. */
class SearchHistoryAdapter(
    private val onItemClick: (String, Int) -> Unit,
) : RecyclerView.Adapter<SearchHistoryAdapter.Holder>() {
    /**
     * setData copies the elements in, so later changes to the caller's list reach the adapter only
     * through another setData call.
     */
    private val items = mutableListOf<String>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    @SuppressLint("NotifyDataSetChanged")
    fun setData(list: MutableList<String>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 8 dp in pixels: at density 2 this is 16 px, giving 8 px margins and 32×16 px padding.
        val pad = (8 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(parent.context).apply {
            // The history list lays its rows out with a FlexboxLayoutManager, which takes only its own params.
            layoutParams = FlexboxLayoutManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                .apply { setMargins(pad / 2, pad / 2, pad / 2, pad / 2) }
            setPadding(pad * 2, pad, pad * 2, pad)
            setBackgroundColor(0xFFF0F0F0.toInt())
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val query = items[position]
        holder.text.text = query
        // The position is read when the tap happens, so it stays current after the list shifts,
        // and it is NO_POSITION (-1) once the row has left the adapter.
        holder.text.setOnClickListener { onItemClick(query, holder.bindingAdapterPosition) }
    }
}
