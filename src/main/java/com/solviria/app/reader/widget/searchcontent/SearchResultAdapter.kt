/*
 * Renders a flat list of chapter headings and search hits, each in the same kind of row: a
 * full-width, padded TextView. How a row looks is chosen when it is bound. setItems replaces the
 * whole list. Headings are bold and do nothing when tapped. Hits show their surrounding text with
 * the matched part in bold, and a tap first runs the hit's own onSelect, then the adapter's
 * callback with the row view and the item.
 */
package com.solviria.app.reader.widget.searchcontent

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The search hits under their chapter headings; a tapped hit goes to its place, then [onItemClick] runs. */
class SearchResultAdapter(
    private val onItemClick: (View, SearchContentItem) -> Unit,
) : RecyclerView.Adapter<SearchResultAdapter.Holder>() {
    private val items = mutableListOf<SearchContentItem>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: MutableList<SearchContentItem>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // 12 dp padding on every side, e.g. 36 px at density 3.
        val pad = (12 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(parent.context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(pad, pad, pad, pad)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        when (val item = items[position]) {
            is SearchChapterItem -> {
                holder.text.text = item.title
                // Rows are reused between headings and hits, so each branch sets both the typeface
                // and the click listener; otherwise a recycled hit row would stay bold or keep its
                // listener.
                holder.text.setTypeface(null, Typeface.BOLD)
                holder.text.setOnClickListener(null)
            }
            is SearchResultItem -> {
                val text = item.locator.text
                // Builds before + highlight + after, with start set to the length of before, so
                // the bold span covers exactly the highlight: before "the " (4 chars) and
                // highlight "cat" give bold over 4..7. Null parts become empty text.
                holder.text.text = SpannableStringBuilder(text.before.orEmpty()).apply {
                    val start = length
                    append(text.highlight.orEmpty())
                    setSpan(StyleSpan(Typeface.BOLD), start, length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append(text.after.orEmpty())
                }
                holder.text.setTypeface(null, Typeface.NORMAL)
                holder.text.setOnClickListener { view ->
                    item.onSelect()
                    onItemClick(view, item)
                }
            }
            else -> holder.text.text = ""
        }
    }
}
