/*
 * Keeps the window's reset icon in step with ResetButtonState: each emission shows or hides the
 * icon and rebinds its click handler, which records an analytics event, scrolls the list and runs
 * the state's action.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnThrottleClickListener
import kotlinx.coroutines.flow.FlowCollector
import voicesettings.ResetButtonState

internal class ResetButtonCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<ResetButtonState> {
    override suspend fun emit(value: ResetButtonState) {
        updateResetButton(value)
    }

    private fun updateResetButton(state: ResetButtonState) {
        window.binding?.ivIcon?.visibility = if (state.visible) View.VISIBLE else View.GONE
        // The handler captures this emission's state, so a click runs the onClick of the state it
        // was bound with.
        window.binding?.ivIcon?.setOnThrottleClickListener {
            AnalyticsUtil.trackEvent("rdify_ainvest_voice_voiceSelect_reset")
            // Scroll the voice list back to its top before running the reset action
            window.binding?.rvList?.scrollToPosition(0)
            state.onClick()
        }
    }
}
