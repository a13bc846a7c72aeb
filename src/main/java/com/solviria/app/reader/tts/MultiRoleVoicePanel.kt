/*
 * Asks the current session whether multi-role TTS is valid, and a null session or result gives
 * Success(false).
 */
package com.solviria.app.reader.tts

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader

internal suspend fun multiRoleVoicePanelResult(): Result<Boolean> =
    Reader.getSession()
        ?.isMultiRoleTtsValid(false)
        ?: Result.Success(false)
