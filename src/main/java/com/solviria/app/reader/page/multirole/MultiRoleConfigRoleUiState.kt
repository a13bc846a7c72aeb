/*
 * Immutable display state for one role row. The adapter diffs on id and matches preview state
 * against it, and a change to any other field counts as changed content, which triggers a full
 * rebind.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.model.MultiRoleVoiceType

data class MultiRoleConfigRoleUiState(
    val id: String,
    val name: String,
    val desc: String?,
    val genderIconRes: Int,
    val hasSelectedVoice: Boolean,
    val defaultVoiceName: String,
    val defaultVoiceAvatarUrl: String? = null,
    val selectedVoiceName: String? = null,
    val selectedVoiceAvatarUrl: String? = null,
    val classicLines: String? = null,
    val previewVoiceType: MultiRoleVoiceType? = null,
    val previewVoiceId: String? = null,
    val previewVoiceEngine: String? = null,
    val previewLanguage: String? = null
)
