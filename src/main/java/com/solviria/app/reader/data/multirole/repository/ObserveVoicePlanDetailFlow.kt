/*
 * Adapts a nullable plan-detail flow into a flow of Result values by routing every emission
 * through ObserveVoicePlanDetailCollector.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveVoicePlanDetailFlow(
    private val source: Flow<MultiRoleVoicePlanDetail?>,
) : Flow<Result<MultiRoleVoicePlanDetail>> {
    override suspend fun collect(collector: FlowCollector<Result<MultiRoleVoicePlanDetail>>) {
        // Each collect call collects source again with a new wrapper.
        source.collect(ObserveVoicePlanDetailCollector(collector))
    }
}
