package share

import com.solviria.app.reader.data.model.share.ShareBook

/**
 * The outcome of the sensitive-word check before sharing: [successBooks] and [failedBooks] as the
 * check sorted them, and what sharing does with the books the user then picks.
 */
data class SensitiveCheckState(
    val successBooks: List<ShareBook>,
    val failedBooks: List<ShareBook>,
    val actionAfterClickShareBtn: ((List<ShareBook>) -> Unit)? = null,
)
