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
}
