/*
 * Rebuilds selections after voice metadata changes, but only once a plan detail is applied and
 * role groups exist.
 */
package com.solviria.app.reader.page.multirole

import logging.Logger

/** 音色条目数变更时重建多角色配置项. */
internal suspend fun MultiRoleDialogueConfigViewModel.refreshOnVoiceMetadataChanged() {
    if (isPlanDetailApplied && roleGroups.isNotEmpty()) {
        Logger.info(TAG, "voice metadata updated, refresh multirole config items")
        rebuildSelections()
    }
}
