/*
 * Every subclass gives a default to each shared field, so most states are built from only what
 * differs, and the panel reads the same fields whatever the state.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary
import com.solviria.app.reader.tts.multirole.MultiRolePanelParsingStage

/**
 * The voice panel's multi-role section: locked, not started, parsing, ready with its plans, or
 * failed. Each state carries the plans known so far and whether the entry shows at all.
 */
sealed class MultiRolePanelState {
    /**
     * False by default only in Locked; every other state shows the entry unless told otherwise.
     */
    abstract val entryVisible: Boolean
    /**
     * Null by default in Locked and Idle; Parsing, Ready and Error default to PROCESSING, SUCCESS
     * and FAILED.
     */
    abstract val parseStatus: MultiRoleParseStatus?
    /** How many custom plans the book may hold. */
    abstract val totalPlanCount: Int
    /**
     * Null by default in every state except Ready, where it must be passed, though it may still be
     * null.
     */
    abstract val smartPlan: MultiRoleVoicePlanSummary?
    abstract val customPlans: List<MultiRoleVoicePlanSummary>

    data class Locked(
        override val entryVisible: Boolean = false,
        override val parseStatus: MultiRoleParseStatus? = null,
        override val totalPlanCount: Int = 0,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
    ) : MultiRolePanelState()

    /**
     * Idle shows the entry, with no parse status and no plans by default.
     */
    data class Idle(
        override val entryVisible: Boolean = true,
        override val parseStatus: MultiRoleParseStatus? = null,
        override val totalPlanCount: Int = 0,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
    ) : MultiRolePanelState()

    /** [progress] in percent, null before the server reports any. */
    data class Parsing(
        val progress: Int?,
        val stage: MultiRolePanelParsingStage,
        override val entryVisible: Boolean = true,
        override val parseStatus: MultiRoleParseStatus? = MultiRoleParseStatus.PROCESSING,
        override val totalPlanCount: Int = 0,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
    ) : MultiRolePanelState()

    /**
     * The only state that must be given its plans and plan count; it has no defaults for them.
     */
    data class Ready(
        override val smartPlan: MultiRoleVoicePlanSummary?,
        override val customPlans: List<MultiRoleVoicePlanSummary>,
        override val totalPlanCount: Int,
        override val entryVisible: Boolean = true,
        override val parseStatus: MultiRoleParseStatus? = MultiRoleParseStatus.SUCCESS,
    ) : MultiRolePanelState()

    /**
     * Error leaves the entry visible by default and carries no plans unless they are passed.
     */
    data class Error(
        override val parseStatus: MultiRoleParseStatus? = MultiRoleParseStatus.FAILED,
        override val entryVisible: Boolean = true,
        override val totalPlanCount: Int = 0,
        override val smartPlan: MultiRoleVoicePlanSummary? = null,
        override val customPlans: List<MultiRoleVoicePlanSummary> = emptyList(),
    ) : MultiRolePanelState()
}
