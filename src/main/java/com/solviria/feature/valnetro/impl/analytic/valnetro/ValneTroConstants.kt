package com.solviria.feature.valnetro.impl.analytic.valnetro

/** The values the clone-flow events report. */
object ValneTroConstants {
    /** The step a user quits the clone flow from. */
    enum class VoiceActionStep(val step: String) {
        SELECT_FILE_OR_RECORD("select_file_or_record"),
        RECORD("record"),
        CONFIRM_AUDIO("confirm_audio"),
        START_CLONING("start_cloning"),
        SAVE_VOICE("save_voice"),
        EDIT_VOICE("edit_voice"),
    }

    /** How the sample reached the app. */
    enum class UploadFileType(val value: String) {
        RECORD("record"),
        FILE("file"),
    }

    enum class UploadFileResult(val value: String) {
        SUCCESS("success"),
        FAILED("failed"),
    }
}
