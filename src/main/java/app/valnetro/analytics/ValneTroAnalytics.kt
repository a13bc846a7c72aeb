/*
 * Reports the voice-cloning flow's clicks, screens and upload results as analytics events under
 * the category "ValneTro", through the trackEvent and trackEventWithParams calls of
 * BaseEventTracker. Plain events are sent by name alone; the others carry a parameter map whose
 * enum values are sent through their value or step fields, and boolean flags are turned into short
 * labels. trackStep reuses trackQuitClone, mapping the flow step the user left to a
 * VoiceActionStep.
 */
package app.valnetro.analytics

import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileResult
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.UploadFileType
import com.solviria.feature.valnetro.impl.analytic.valnetro.ValneTroConstants.VoiceActionStep
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import event.EventApi
import tracker.BaseEventTracker

/**
 * 事件统计
 */
class ValneTroAnalytics(eventApi: EventApi) : BaseEventTracker(eventApi) {

    override fun getCategory(): String {
        return "ValneTro"
    }

    fun trackChooseFile() {
        trackEvent("ValneTro_Click_ChooseFile")
    }

    /**
     * type is "auto" when the preview page opens by itself, else "manual".
     */
    fun trackConfirmRecord(isAutoEnterPreviewPage: Boolean, recordLang: String) {
        trackEventWithParams(
            "ValneTro_Click_ConfirmRecord",
            mapOf(
                "type" to if (isAutoEnterPreviewPage) "auto" else "manual",
                "record_language" to recordLang
            )
        )
    }

    fun trackQuitClone(step: VoiceActionStep) {
        trackEventWithParams("ValneTro_Click_QuitClone", mapOf("status" to step.step))
    }

    fun trackStep(type: ValneTroStepType) {
        // The when is used as an expression, so it must cover every ValneTroStepType. Intro,
        // MediaFilePick and CloneFailed give null and send nothing, and both preview steps report
        // CONFIRM_AUDIO.
        when (type) {
            ValneTroStepType.Intro -> null
            ValneTroStepType.MediaFilePick -> null
            ValneTroStepType.VoiceSampleRecord -> VoiceActionStep.RECORD
            ValneTroStepType.VoiceSamplePreview -> VoiceActionStep.CONFIRM_AUDIO
            ValneTroStepType.CloneFailed -> null
            ValneTroStepType.Cloning -> VoiceActionStep.START_CLONING
            ValneTroStepType.SaveCloneVoice -> VoiceActionStep.SAVE_VOICE
            ValneTroStepType.EditCloneVoice -> VoiceActionStep.EDIT_VOICE
            ValneTroStepType.MediaFilePreview -> VoiceActionStep.CONFIRM_AUDIO
        }?.run {
            trackQuitClone(this)
        }
    }

    fun trackRecordClick() {
        trackEvent("ValneTro_Click_Record")
    }

    /**
     * avatar is "default" or "uploaded"; type is "single" for one demo audio, else "double".
     */
    fun trackSaveVoice(isDefaultAvatar: Boolean, singleDemoAudio: Boolean) {
        trackEventWithParams(
            "ValneTro_Click_SaveVoice",
            mapOf(
                "avatar" to if (isDefaultAvatar) "default" else "uploaded",
                "type" to if (singleDemoAudio) "single" else "double",
            )
        )
    }

    fun trackStartRecord() {
        trackEvent("ValneTro_Click_StartRecord")
    }

    fun trackUploadFile(type: UploadFileType, result: UploadFileResult) {
        trackEventWithParams(
            "ValneTro_Logic_UploadFile",
            mapOf("type" to type.value, "result" to result.value)
        )
    }

    fun trackAudioConfirmShown() {
        trackEvent("ValneTro_Show_AudioConfirm")
    }

    fun trackCloneFailedShown() {
        trackEvent("ValneTro_Show_CloneFailed")
    }

    fun trackCloningShown() {
        trackEvent("ValneTro_Show_Cloning")
    }

    fun trackFileOrRecordShown() {
        trackEvent("ValneTro_Show_FileOrRecord")
    }

    fun trackSaveVoiceShown(singleDemoAudio: Boolean) {
        trackEventWithParams(
            "ValneTro_Show_SaveVoice", mapOf(
                "type" to if (singleDemoAudio) "single" else "double"
            )
        )
    }
}
