package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

/** Hands each value of the read-aloud set-up flow on to [downstream]. */
internal class SetupTtsMappedCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        downstream.emit(value)
    }
}
