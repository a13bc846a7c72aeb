/*
 * Feeds the reader's analytics flow into the forwarding collector, suspending while collection
 * lasts.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.Reader

/**
 * 持续收集阅读器事件流
 */
internal suspend fun playbackEventLoop() {
    Reader.analyticsFlow.collect(PlaybackEventCollector)
}
