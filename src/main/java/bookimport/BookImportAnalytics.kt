/*
 * Sends library and import events through AnalyticsUtil.trackEvent. Each public method fixes one
 * event name and builds the parameter map from its own arguments, while the parameterless methods
 * send an empty map. The class holds no state, so any instance behaves the same.
 */
package bookimport

import app.uistate.HomeBannerItemUiState
import com.solviria.app.core.cbas.AnalyticsUtil

/** Events of the home library (outside a collection) and of the books the user imports. */
class BookImportAnalytics {

    /**
     * Carries one import attempt into trackImportResult. A null bookId is replaced with orEmpty
     * there, since the map's values must be non-null to fit Map<String, Any>.
     */
    class ImportResultEvent(
        val bookId: String?,
        val isSuccess: Boolean,
        val extension: String,
        val fileSize: Long,
    )

    /**
     * The default empty map lets parameterless events share this one call path.
     */
    private fun track(eventName: String, params: Map<String, Any> = emptyMap()) =
        AnalyticsUtil.trackEvent(eventName, params)

    fun show() = track("Library_Show_Page")
    fun onClickSelect() = track("Library_Click_Select")
    fun onClickCancel() = track("Library_Click_Cancel")
    fun onClickDisplayModeSwitch() = track("Library_Click_DisplayMode")
    fun trackSelect() = track("Library_Click_Collection")
    fun trackManageClick() = track("Library_Click_Manage")
    fun trackAddGroupClick() = track("Library_Click_AddCollection")
    fun trackFindBooksClick() = track("Library_Click_FindBooks")
    fun trackRename() = track("Library_Click_Rename")
    fun trackShare() = track("Library_Click_BatchShare")
    fun reportBookLongPress() = track("Library_LongPress_Book")
    fun reportDeleteSuccess() = track("Library_Result_Delete")
    fun trackImportSucceed() = track("Import_Result_Succeed")

    fun trackBannerClick(data: HomeBannerItemUiState) =
        track("Library_Click_Banner", mapOf("link" to data.link, "name" to data.description))

    /**
     * Sends the old and new names in one event: renaming "A" to "B" gives original_book_name A and
     * new_book_name B.
     */
    fun trackRenameBook(oldName: String, newName: String) =
        track("Library_Click_SaveRename", mapOf("original_book_name" to oldName, "new_book_name" to newName))

    /**
     * The same pairing as a book rename, but under collection keys and a separate event name.
     */
    fun trackRenameGroup(oldName: String, newName: String) =
        track("Library_Click_RenameCollection", mapOf("original_collection_name" to oldName, "new_collection_name" to newName))

    fun trackCreateGroup(name: String) = track("Library_Click_CreateCollection", mapOf("name" to name))

    /**
     * One event per move: moving 3 books from collection X to Y sends book_count 3,
     * original_collection_name X and new_collection_name Y.
     */
    fun trackMoveToGroup(bookCount: Int, originName: String, newName: String) = track(
        "Library_Logic_Move",
        mapOf("book_count" to bookCount, "original_collection_name" to originName, "new_collection_name" to newName)
    )

    /**
     * result is passed through as the caller's string, with no fixed set of values checked here.
     */
    fun trackBatchShareResult(result: String, booksName: String) =
        track("Library_Result_BatchShare", mapOf("result" to result, "name" to booksName))

    /**
     * Both counts come from one delete click: 2 books and 1 collection send book_count 2 and
     * collection_count 1.
     */
    fun reportDeleteClick(bookCount: Int, groupCount: Int) =
        track("Library_Click_Delete", mapOf("book_count" to bookCount, "collection_count" to groupCount))

    /**
     * result is the Boolean success flag itself, not a string.
     */
    fun trackConvertResult(bookId: String, isSuccess: Boolean) =
        track("Import_Result_Convert", mapOf("book_id" to bookId, "result" to isSuccess))

    /**
     * Spreads one ImportResultEvent into four keys; size is sent exactly as given, so its unit is
     * whatever the caller used.
     */
    fun trackImportResult(event: ImportResultEvent) = track(
        "Import_Result_Import",
        mapOf(
            "book_id" to event.bookId.orEmpty(), "result" to event.isSuccess,
            "type" to event.extension, "size" to event.fileSize,
        )
    )
}
