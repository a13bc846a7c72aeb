/*
 * Two row kinds: a single editable name, and voice groups keyed by id with their roles and expand
 * state.
 */
package com.solviria.app.reader.page.multirole

sealed class MultiRoleConfigItem {
    data class VoiceName(val name: String) : MultiRoleConfigItem()

    data class VoiceGroup(
        val id: String,
        val titleRes: Int,
        val descRes: Int?,
        val roles: List<MultiRoleConfigRoleUiState>,
        val showMoreRoles: Boolean,
        val moreRolesExpanded: Boolean,
    ) : MultiRoleConfigItem()
}
