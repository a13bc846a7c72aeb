/*
 * Drives the reader controls' visibility from the view model's boolean flow. True shows the
 * controls, runs onContentReady, hides the system bars when an activity is attached and logs a
 * page-show event. False hides the controls and restores the system bars.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.Reader
import analytics.ListenEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * UI 显示/隐藏逻辑
 */
internal class UiVisibilityCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        if (value) {
            fragment.visibilityController.setVisible(true)
            fragment.onContentReady()
            fragment.activity?.let { ViewUtils.hideSystemBars(it) }
            Reader.emitAnalytics(ListenEvent("Listener_Show_Page"))
        } else {
            // When bookmarks are present, the controls stay visible and only the auto-turn job is
            // cancelled.
            val hasActiveBookmarks = fragment.hasBookmarks()
            if (!hasActiveBookmarks) {
                fragment.visibilityController.setVisible(false)
                fragment.activity?.let { ViewUtils.showSystemBars(it) }
            } else {
                fragment.viewModel.cancelAutoTurnJob(disableAutoTurnOnly = true)
            }
        }
    }

    suspend fun collectUiVisibility() {
        fragment.viewModel.uiVisibilityFlow().collect(this)
    }
}
