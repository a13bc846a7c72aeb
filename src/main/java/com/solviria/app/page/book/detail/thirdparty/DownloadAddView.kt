/*
 * Shows one button state at a time: updateState records the state, then sets the view's enabled
 * flag and text from it.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import uistate.DownloadUiState

/** The download / add-to-shelf button of the third-party detail page; its text follows the state. */
class DownloadAddView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    var state: DownloadUiState.ButtonState = DownloadUiState.ButtonState.LOADING
        private set

    fun updateState(state: DownloadUiState.ButtonState) {
        this.state = state
        // Only READY and FAILED accept taps, so the button stays inert while loading, while
        // downloading and once the book is on the shelf.
        isEnabled = state == DownloadUiState.ButtonState.READY || state == DownloadUiState.ButtonState.FAILED
        // The when has no else branch, so a new ButtonState will not compile until it is given a
        // text here.
        text = when (state) {
            DownloadUiState.ButtonState.LOADING -> "Loading…"
            DownloadUiState.ButtonState.READY -> "Download and add to shelf"
            DownloadUiState.ButtonState.DOWNLOADING -> "Downloading…"
            DownloadUiState.ButtonState.ADDED -> "On your shelf"
            DownloadUiState.ButtonState.FAILED -> "Download failed, try again"
        }
    }
}
