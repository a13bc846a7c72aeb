/*
 * Holds the per-source capture count of the source setting dialog and derives the validity and
 * stepper flags from it and its inclusive bounds. Each invoke method hands the current state to
 * its handler, so the handler can build the next state with withCaptureCountEachSource. toUiState
 * fills the counts from a BookSourceInfo and counts only its enabled sources.
 */
package searchrecommend

import com.solviria.app.data.model.domain.search.BookSourceInfo

/** The "books taken from each source" count of the source setting dialog, with its actions. */
data class BookSourceCaptureUiState(
    val captureCountEachSource: Int?,
    val sourceCount: Int,
    val minCaptureCount: Int,
    val maxCaptureCount: Int,
    private val onClickIncreaseAction: (BookSourceCaptureUiState) -> Unit = {},
    private val onClickDecreaseAction: (BookSourceCaptureUiState) -> Unit = {},
    private val onTextChangeAction: (CharSequence, BookSourceCaptureUiState) -> Unit = { _, _ -> },
    private val onClickResetAction: () -> Unit = {},
    private val onClickConfirmAction: (BookSourceCaptureUiState) -> Unit = {},
    private val onAfterDismissDialog: () -> Unit = {}
) {
    // Null, such as when the text field is empty, is invalid; both bounds count, so with 1..5 the
    // value 5 is valid and 6 is not.
    val isCaptureCountValid: Boolean
        get() = captureCountEachSource != null && captureCountEachSource in minCaptureCount..maxCaptureCount

    // Strict comparison: at the minimum the decrease button is off.
    val canDecrease: Boolean
        get() = captureCountEachSource != null && captureCountEachSource > minCaptureCount

    val canIncrease: Boolean
        get() = captureCountEachSource != null && captureCountEachSource < maxCaptureCount

    // A null count counts as 0; 3 enabled sources at 4 each gives 12.
    val totalCaptureCount: Int
        get() = sourceCount * (captureCountEachSource ?: 0)

    // copy keeps the bounds, the source count and every action, so only the number changes.
    fun withCaptureCountEachSource(count: Int?) = copy(captureCountEachSource = count)

    // Passing this lets a handler compute from the state that was on screen when the click
    // happened.
    fun invokeIncreaseAction() = onClickIncreaseAction(this)
    fun invokeDecreaseAction() = onClickDecreaseAction(this)
    fun invokeTextChangeAction(s: CharSequence) = onTextChangeAction(s, this)
    fun invokeResetAction() = onClickResetAction()
    fun invokeConfirmAction() = onClickConfirmAction(this)
    fun invokeAfterDismissDialog() = onAfterDismissDialog()
}

/**
 * sourceCount counts only enabled sources, so disabled ones do not add to totalCaptureCount.
 */
fun BookSourceInfo.toUiState(
    onClickIncreaseAction: (BookSourceCaptureUiState) -> Unit,
    onClickDecreaseAction: (BookSourceCaptureUiState) -> Unit,
    onTextChangeAction: (CharSequence, BookSourceCaptureUiState) -> Unit,
    onClickResetAction: () -> Unit,
    onClickConfirmAction: (BookSourceCaptureUiState) -> Unit,
    onAfterDismissDialog: () -> Unit
) = BookSourceCaptureUiState(
    captureCountEachSource = captureCountEachSource,
    sourceCount = bookSourceList.count { it.enable },
    minCaptureCount = minCaptureCount,
    maxCaptureCount = maxCaptureCount,
    onClickIncreaseAction = onClickIncreaseAction,
    onClickDecreaseAction = onClickDecreaseAction,
    onTextChangeAction = onTextChangeAction,
    onClickResetAction = onClickResetAction,
    onClickConfirmAction = onClickConfirmAction,
    onAfterDismissDialog = onAfterDismissDialog
)
