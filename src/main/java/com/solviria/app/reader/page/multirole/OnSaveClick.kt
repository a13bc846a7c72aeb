/*
 * Saves the multi-role configuration by creating or updating a plan, depending on the page mode.
 * On success, it points the view model's plan names, args and applied role selections at the saved
 * custom plan and posts a save event. Any other result resets the saving flag, logs the result and
 * shows a toast.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBinding
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.multirole.MultiRolePanelEvent
import com.solviria.app.resource.R
import util.holder.ConsumableHolder
import logging.Logger

/**
 * 保存当前配置方案：新建或编辑方案后回写方案状态，失败时提示错误。
 *
 * @param args 当前配置页入参。
 * @param repository 多角色仓储。
 */
internal suspend fun MultiRoleDialogueConfigViewModel.onSaveClick(
    args: MultiRoleDialogueConfigArgs,
    repository: MultiRoleRepository,
    configName: String,
    bindings: List<MultiRoleBinding>,
) {
    val result = when (args.mode) {
        MultiRolePanelEvent.ConfigMode.CREATE ->
            repository.createPlan(args.bookId, configName, bindings)
        MultiRolePanelEvent.ConfigMode.EDIT -> {
            // A null plan ID is sent as an empty string instead of stopping the update.
            repository.updatePlan(args.bookId, args.planId.orEmpty(), configName, bindings)
        }
    }
    // Loading is hidden before the result is branched on, so both the success and failure paths
    // end it.
    hideLoading()
    when (result) {
        is Result.Success -> {
            dialogueDetailJob?.cancel()
            val savedPlanName = result.data.planName
            val savedPlanId = result.data.planId
            planName = savedPlanName
            appliedPlanName = savedPlanName
            // From here the args refer to the saved plan with type CUSTOM, while the original mode
            // is kept unchanged.
            configArgs = args.copy(
                planType = MultiRolePlanType.CUSTOM,
                planId = savedPlanId,
                planName = savedPlanName,
            )
            appliedRoleSelections.clear()
            // Each value is copied, so later edits to roleSelections entries do not change the
            // applied snapshot.
            appliedRoleSelections.putAll(roleSelections.mapValues { it.value.copy() })
            _events.value = ConsumableHolder(
                MultiRoleDialogueConfigViewModel.SavePlanResult(
                    planType = MultiRolePlanType.CUSTOM,
                    planId = savedPlanId,
                )
            )
        }

        is Result.Failed,
        is Result.Error,
        is Result.EmptyData,
        Result.Idle -> {
            // isSaving is reset only on failure; the success path leaves it as it was.
            isSaving = false
            Logger.e(TAG, "save failed: result=$result")
            showToast(getString(R.string.str_multi_role_save_failed))
        }
    }
}
