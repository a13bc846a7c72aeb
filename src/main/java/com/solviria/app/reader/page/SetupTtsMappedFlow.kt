/*
 * Wraps a Boolean flow so that each collection passes the source's values through a
 * SetupTtsMappedCollector built around the downstream collector.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SetupTtsMappedFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        // 每次收集时创建一个新的命名收集器
        source.collect(SetupTtsMappedCollector(collector))
    }
}
