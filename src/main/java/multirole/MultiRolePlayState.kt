package multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

/** Whether read-aloud is reading with a multi-role plan, and which. */
sealed class MultiRolePlayState {
    data object Inactive : MultiRolePlayState()

    data class Active(val planType: MultiRolePlanType, val planId: String) : MultiRolePlayState()
}
