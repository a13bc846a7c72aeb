package com.solviria.app.reader.tts.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

/** What the user does in the voice panel's multi-role part. */
sealed interface MultiRolePanelEvent {

    /** Whether the config screen makes a new plan or edits one. */
    enum class ConfigMode { CREATE, EDIT }

    data object Shown : MultiRolePanelEvent
    data object Dismissed : MultiRolePanelEvent
    data object EnableClick : MultiRolePanelEvent
    data object RetryClick : MultiRolePanelEvent

    data class SelectPlan(val planType: MultiRolePlanType, val planId: String) : MultiRolePanelEvent

    data class OpenConfig(
        val configMode: ConfigMode,
        val planType: MultiRolePlanType?,
        val planId: String? = null,
        val planName: String? = null,
    ) : MultiRolePanelEvent

    /** The names the voice panel's adapter and popup use for the same events. */
    companion object {
        val PanelShown: MultiRolePanelEvent get() = Shown
        val PanelDismissed: MultiRolePanelEvent get() = Dismissed
        val Start: MultiRolePanelEvent get() = EnableClick
        val Retry: MultiRolePanelEvent get() = RetryClick

        fun PlanSelected(planType: MultiRolePlanType, planId: String): MultiRolePanelEvent =
            SelectPlan(planType, planId)

        fun Config(configMode: ConfigMode, planType: MultiRolePlanType?): MultiRolePanelEvent =
            OpenConfig(configMode, planType)
    }
}
