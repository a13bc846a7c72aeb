package app.reader.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.model.share.ShareInfo

/** Book sharing, done by the host app. */
interface ShareRepository {
    /** Sets the shared book's title; true when the title holds a sensitive word. */
    suspend fun setShareTitle(bookId: String, bookName: String): Boolean
    suspend fun createShare(bookId: String): Result<ShareInfo>
}
