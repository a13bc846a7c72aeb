package com.solviria.feature.valnetro.impl.data.model.domain

import com.solviria.app.core.handler.upload.UploadState
import com.solviria.feature.valnetro.api.model.CloneVoice

/** How far submitting a voice sample has got: uploading it, then making the clone task. */
sealed class VoiceSubmitProcessState {
    data class UploadStep(val state: UploadState) : VoiceSubmitProcessState()

    sealed class CreateTaskStep : VoiceSubmitProcessState() {
        data object Running : CreateTaskStep()

        data class Success(val cloneVoice: CloneVoice) : CreateTaskStep()
    }

    data class Error(val exception: Throwable) : VoiceSubmitProcessState()
}
