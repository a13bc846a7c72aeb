package readerapi

import com.solviria.app.reader.model.bookmark.BookmarkDraft
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.flow.SharedFlow

/** The open book's bookmarks, kept by the host app. */
interface ReaderBookmarkRepository {
    val bookmarksFlow: SharedFlow<List<ReaderBookmark>>

    /** Syncs the open book's bookmarks of this type. */
    fun setBookType(bookType: String)
    fun clearBookmarks()
    fun addBookmark(bookmark: BookmarkDraft)
    fun deleteBookmarks(bookmarks: List<ReaderBookmark>)
}
