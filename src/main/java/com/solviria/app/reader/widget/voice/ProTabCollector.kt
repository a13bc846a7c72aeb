/*
 * Binds each FilterState to the tvDescription tab. Visibility follows isVisible, and the button
 * style follows isSelected. A debounced click logs analytics and then calls the state's onSelect.
 */
package com.solviria.app.reader.widget.voice

import android.view.View
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setDebouncedClick
import com.solviria.app.reader.Reader
import events.ReaderEvent
import kotlinx.coroutines.flow.FlowCollector
import voicefilter.FilterState

internal class ProTabCollector(private val host: VoiceSelectPopupWindow) : FlowCollector<FilterState> {
    override suspend fun emit(value: FilterState) {
        // Every binding access is null-safe, so the view updates are skipped when binding is null.
        host.binding?.tvDescription?.visibility = if (value.isVisible) View.VISIBLE else View.GONE
        host.binding?.tvDescription?.setDebouncedClick {
            // Both analytics events are sent before onSelect and tag this tab with the "pro"
            // filter type.
            Reader.emitAnalytics(ReaderEvent("Voice_Click_Filter", mapOf("filter_type" to "pro")))
            AnalyticsUtil.trackEvent("rdify_ainvest_voice_voiceSelect_proTypeTab")
            value.onSelect()
        }
        host.applyFilterButtonStyle(host.binding?.tvDescription, value.isSelected)
    }
}
