package bookmarklist

import android.content.Context
import com.solviria.app.reader.model.bookmark.Bookmark
import org.readium.r2.shared.publication.Publication

/** Orders bookmarks by their place in the book and puts each chapter's under its heading. */
object BookmarkListBuilder {

    /**
     * Bookmarks sort by chapter (its index, else the page, else its place in the reading order),
     * then by position in it; [trigger] (the reader's RAG trigger) does not change the list.
     */
    fun build(context: Context, bookmarks: List<Bookmark>, trigger: Any?, publication: Publication): List<BookmarkItem> {
        val hrefs = publication.readingOrder.map { it.href.toString() }
        fun chapterOrder(b: Bookmark): Int = b.chapterIndex ?: b.page ?: hrefs.indexOf(b.href).takeIf { it >= 0 } ?: Int.MAX_VALUE
        fun title(b: Bookmark): String = b.chapter?.takeIf { it.isNotBlank() }
            ?: publication.readingOrder.firstOrNull { it.href.toString() == b.href }?.title
            ?: context.applicationInfo.loadLabel(context.packageManager).toString()
        val sorted = bookmarks.sortedWith(compareBy<Bookmark>({ chapterOrder(it) }, { it.position }, { it.createTime }))
        val items = mutableListOf<BookmarkItem>()
        var lastTitle: String? = null
        for (bookmark in sorted) {
            val heading = title(bookmark)
            if (heading != lastTitle) items += BookmarkItem.Section(heading)
            lastTitle = heading
            items += BookmarkItem.Item(bookmark)
        }
        return items
    }
}
