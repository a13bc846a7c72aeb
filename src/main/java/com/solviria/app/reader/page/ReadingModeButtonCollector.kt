/*
 * Renders each reading-mode button state onto the fragment's action button and wires its click to
 * switch between listen and read modes. A click hands the state's onClick a callback, and the mode
 * it reports decides the result: listen starts playback from the current page, and read stops
 * auto-play. Each branch logs its own analytics.
 */
package com.solviria.app.reader.page

import android.view.View
import androidx.core.view.isVisible
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnDebouncedClick
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.ReadingModeBtnUiState
import analytics.ReaderEvent
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class ReadingModeButtonCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<ReadingModeBtnUiState> {

    override suspend fun emit(value: ReadingModeBtnUiState) {
        val actionButton = fragment.binding.actionButton
        actionButton.isVisible = value.isVisible

        val drawableRes = value.iconRes
        // A null icon leaves the previously set image in place.
        if (drawableRes != null) {
            actionButton.setImageResource(drawableRes)
        }

        // The handler is replaced on every emission, so a click always acts on the latest state.
        actionButton.setOnDebouncedClick {
            onActionButtonClick(value, fragment, it)
        }
    }

    private fun onActionButtonClick(
        state: ReadingModeBtnUiState,
        fragment: VisualReaderFragment,
        view: View,
    ) {
        // With a null onClick the click does nothing; otherwise onClick decides when the callback
        // runs and with which mode.
        state.onClick?.invoke { mode ->
            applyReadingMode(fragment, mode)
        }
    }

    private fun applyReadingMode(fragment: VisualReaderFragment, mode: ReadingMode) {
        when (mode) {
            ReadingMode.LISTEN -> {
                Logger.log("VisualReaderFragment", "switch to listen mode, auto play from current page")
                fragment.playFromCurrentPage()
                Reader.emitAnalytics(ReaderEvent("Reader_Click_PlayAudio"))
            }

            ReadingMode.READ -> {
                Logger.log("VisualReaderFragment", "switch to read mode, auto stop play")
                fragment.viewModel.stopAutoPlay(needReset = true)
                Reader.emitAnalytics(ReaderEvent("Reader_Click_StopAudio"))
                AnalyticsUtil.trackEvent("rdify_ainvest_reader_floatActionBar_stopAudio")
            }
        }
    }

}
