/*
 * Converts each nullable plan detail into a Result for the downstream collector.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanDetail

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveVoicePlanDetailCollector(
    private val collector: FlowCollector<Result<MultiRoleVoicePlanDetail>>,
) : FlowCollector<MultiRoleVoicePlanDetail?> {
    override suspend fun emit(value: MultiRoleVoicePlanDetail?) {
        // A detail becomes Success and null becomes EmptyData with a fixed message, so downstream
        // never sees null.
        collector.emit(
            if (value != null) Result.Success(value)
            else Result.EmptyData("Multi-role voice plan detail is unavailable"),
        )
    }
}
