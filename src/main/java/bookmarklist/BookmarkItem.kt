package bookmarklist

import com.solviria.app.reader.model.bookmark.Bookmark

/** A row of the catalogue's bookmark list: a chapter heading or one bookmark under it. */
sealed class BookmarkItem {
    data class Section(val title: String) : BookmarkItem()
    data class Item(val bookmark: Bookmark) : BookmarkItem()
}
