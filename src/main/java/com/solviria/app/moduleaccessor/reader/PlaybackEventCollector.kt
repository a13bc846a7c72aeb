/*
 * Forwards every analytics event from the reader to the tracker fetched from the event bus on each
 * event, passing its name and parameters unchanged.
 */
package com.solviria.app.moduleaccessor.reader

import analytics.AnalyticsTracker
import kotlinx.coroutines.flow.FlowCollector
import eventbus.EventBus
import analytics.AnalyticsData

/**
 * 将阅读器事件转交给事件总线中的 AnalyticsTracker
 */
internal object PlaybackEventCollector : FlowCollector<AnalyticsData> {
    override suspend fun emit(value: AnalyticsData) {
        EventBus.get(AnalyticsTracker::class.java).track(value.eventName, value.eventParams)
    }
}
