package com.solviria.feature.valnetro.api

/** Where the clone flow starts: the intro, recording a sample, or picking a media file. */
enum class ValneTroFlowEntry {
    Intro,
    VoiceSampleRecord,
    MediaFileUpload,
}

/** What a caller hands the clone flow: its night mode and the step to open on. */
data class ValneTroParams(
    val isNight: Boolean = false,
    val flowEntry: ValneTroFlowEntry = ValneTroFlowEntry.Intro,
)
