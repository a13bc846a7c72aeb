package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.resource.R
import dialog.UiMessage
import emotion.EmotionEnhancementState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.MutableStateFlow
import android.view.KeyEvent
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import kotlinx.coroutines.flow.SharedFlow
import org.readium.r2.shared.publication.Link
import util.holder.ConsumableHolder

/** Shows a message as a toast. */
fun ReaderViewModel.showToast(message: UiMessage) = when (message) {
    is UiMessage.Resource -> showToast(message.resId)
}

/** Renames the book through the session's repository; a failure is told in a toast. */
suspend fun ReaderViewModel.renameBook(bookId: String, newTitle: String, newAuthor: String) {
    showLoading()
    val result = Reader.session?.bookRepository?.renameBook(bookId, newTitle, newAuthor)
    hideLoading()
    if (result !is Result.Success) showToast(R.string.str_rename_failed)
}

/** The more menu's emotion-enhancement state. */
val ReaderViewModel.readingProgress: StateFlow<EmotionEnhancementState>
    get() = getReadingProgress()

fun ReaderViewModel.isTtsActive(): Boolean = isTtsActive

/** A volume key for the page: true when it turned (or held) the page. */
fun VisualReaderFragment.dispatchVolumeKeyEvent(event: KeyEvent): Boolean = handleVolumeKeyPageTurn(event)

/** The app's night mode (Reader keeps it). */
val Reader.nightModeState: MutableStateFlow<Boolean>
    get() = getNightModeState()

fun ReaderViewModel.getReadingMode(): StateFlow<ReadingMode> = readingMode

fun ReaderViewModel.getNavigationEvents(): SharedFlow<ConsumableHolder<Unit>> = navigationEvents

fun ReaderViewModel.getLinkFlow(): StateFlow<Link?> = linkFlow

/** The reading-mode button's state. */
fun ReaderViewModel.readingModeButtonState(): StateFlow<ReadingModeBtnUiState> = bottomBarState

/**
 * Tells of a reader event. The page's title follows the session's book state, which the repository
 * updates itself on a rename, so an event needs no listener; it is logged.
 */
fun ReaderViewModel.emitEvent(event: Any) = logging.Logger.i("ReaderViewModel", "emitEvent: ${event.javaClass.simpleName}")
