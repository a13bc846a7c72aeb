/*
 * Turns menu visibility into analytics: each true emission sends a reader event and tracks a
 * menu-card event, and false emissions do nothing.
 */
package com.solviria.app.reader.page

import analytics.AnalyticsEvent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.Reader
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collector for menu visibility state
 */
object MenuVisibilityCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean): Unit = onMenuVisibilityChanged(value)

    fun onMenuVisibilityChanged(visible: Boolean) {
        // Each repeated true value is reported again, because nothing filters out duplicates.
        if (visible) {
            Reader.emitAnalytics(AnalyticsEvent("Reader_Show_Menu"))
            AnalyticsUtil.trackEvent("rdify_ainvest_reader_menucard_readerMenu")
        }
    }
}
