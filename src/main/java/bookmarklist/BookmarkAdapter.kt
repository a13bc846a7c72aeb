/*
 * Shows a flat list of BookmarkItem rows and uses each row's layout resource id as its view type,
 * so headings and cards get separate holders. Holders are plain wrappers, and onBindViewHolder
 * looks views up by id on each bind. submit swaps in the list and redraws all rows. A card's tap
 * and its delete icon both call back with the bookmark, leaving any removal to the caller.
 */
package bookmarklist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.model.bookmark.Bookmark

/** The catalogue's bookmark list: chapter headings and bookmark cards with a delete action. */
class BookmarkAdapter(
    private val onClick: (Bookmark) -> Unit,
    private val onDelete: (Bookmark) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Holds the submitted list itself, not a copy.
     */
    private var items: List<BookmarkItem> = emptyList()

    fun submit(list: List<BookmarkItem>) {
        items = list
        notifyDataSetChanged()
    }

    /** True where a heading starts a chapter's group (every heading but the first row). */
    fun isSectionStart(position: Int): Boolean = position > 0 && items.getOrNull(position) is BookmarkItem.Section

    override fun getItemCount(): Int = items.size

    /**
     * Layout ids double as view types, so onCreateViewHolder can inflate viewType directly.
     */
    override fun getItemViewType(position: Int): Int =
        if (items[position] is BookmarkItem.Section) R.layout.item_dialog_bookmark_section else R.layout.item_dialog_bookmark_card

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val view = holder.itemView
        when (val item = items[position]) {
            is BookmarkItem.Section -> view.findViewById<TextView>(R.id.tv_chapter_title).text = item.title
            is BookmarkItem.Item -> {
                val bookmark = item.bookmark
                view.findViewById<TextView>(R.id.tvContent).text = bookmark.content.orEmpty()
                view.findViewById<TextView>(R.id.tvBookmarkTitle).text =
                    bookmark.page?.let { "P${it + 1}" } ?: bookmark.chapter.orEmpty()
                // Listeners are reset on each bind, so a recycled card acts on its current
                // bookmark.
                view.setOnClickListener { onClick(bookmark) }
                view.findViewById<View>(R.id.deleteIv).setOnClickListener { onDelete(bookmark) }
            }
        }
    }
}
