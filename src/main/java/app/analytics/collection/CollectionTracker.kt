/*
 * Reports Collection page events (clicks, a long press, a page show and operation results) through
 * the inherited track call, each under a fixed event name and, for some, a map of parameters. The
 * alias methods at the end only forward to the main methods, so both names send the same event.
 */
package app.analytics.collection

import event.EventApi
import tracking.BaseEventTracker

/**
 * Collection 模块的事件追踪器
 */
class CollectionTracker(eventApi: EventApi) : BaseEventTracker(eventApi) {
    override fun category(): String = "Collection"

    // === Click 事件 ===
    fun clickBatchShare() {
        track("Collection_Click_BatchShare")
    }

    fun clickMoveNewCollection() {
        track("Collection_Click_MoveNewCollection")
    }

    fun clickMove() {
        track("Collection_Click_Move")
    }

    fun clickRename() {
        track("Collection_Click_Rename")
    }

    fun clickSelect() {
        track("Collection_Click_Select")
    }

    fun trackBatchShareResult(result: String, booksName: String) {
        // The map keys are the event's parameter names, and booksName is sent under the key
        // "name".
        val parameters = mapOf("result" to result, "name" to booksName)
        track("Collection_Result_BatchShare", parameters)
    }

    fun trackDelete(deleteCount: Int) {
        track("Collection_Click_Delete", mapOf("book_count" to deleteCount))
    }

    fun trackMove(bookCount: Int, originName: String, newName: String) {
        track("Collection_Logic_Move", mapOf(
            "book_count" to bookCount,
            "original_collection_name" to originName,
            "new_collection_name" to newName
        ))
    }

    fun trackSaveRename(oldName: String, newName: String) {
        // The two names go out under the keys original_book_name and new_book_name, in that order.
        track("Collection_Click_SaveRename", mapOf("original_book_name" to oldName, "new_book_name" to newName))
    }

    // === LongPress 事件 ===
    fun longPressBook() {
        track("Collection_LongPress_Book")
    }

    // === Show 事件 ===
    fun showPage() {
        track("Collection_Show_Page")
    }

    // The same events under the names the home view model calls them by.
    fun onClickSelect() = clickSelect()
    /**
     * trackRenameBook sends the same Collection_Click_SaveRename event as trackSaveRename, with
     * the same two names.
     */
    fun trackRenameBook(oldName: String, newName: String) = trackSaveRename(oldName, newName)
    fun trackMoveToGroup(bookCount: Int, originName: String, newName: String) = trackMove(bookCount, originName, newName)
    /**
     * Creating a group is reported as the MoveNewCollection click, with no parameters.
     */
    fun trackCreateGroupClick() = clickMoveNewCollection()
    fun trackDeleteBooks(deleteCount: Int) = trackDelete(deleteCount)
}
