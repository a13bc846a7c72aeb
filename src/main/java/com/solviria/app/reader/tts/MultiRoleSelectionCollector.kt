/*
 * Turns each emitted multi-role voice-plan result into a plan summary on TtsViewModel. It checks
 * that summary against any pending plan command before publishing it to
 * selectedMultiRolePlanState.
 */
package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import kotlinx.coroutines.flow.FlowCollector

internal class MultiRoleSelectionCollector(
    private val model: TtsViewModel,
) : FlowCollector<Result<MultiRoleVoicePlans>> {
    override suspend fun emit(value: Result<MultiRoleVoicePlans>) {
        onMultiRolePlansChanged(value)
    }

    fun onMultiRolePlansChanged(result: Result<MultiRoleVoicePlans>) {
        // Results other than success are ignored, so the last published summary stays in place.
        if (result is Result.Success) {
            val summary = model.toPlanSummary(result.data)
            val pendingCommand = model.pendingPlanCommand.value
            // A summary that the model judges stale against the pending command is dropped without
            // being published.
            if (model.isPlanSyncStale(pendingCommand, summary)) {
                return
            }

            // Once the pending command is seen in a summary, it is cleared, so later emissions are
            // no longer checked against it.
            if (
                pendingCommand != null &&
                model.isPlanSyncObserved(pendingCommand, summary)
            ) {
                model.pendingPlanCommand.value = null
            }

            model.selectedMultiRolePlanState.value = summary
        }
    }
}
