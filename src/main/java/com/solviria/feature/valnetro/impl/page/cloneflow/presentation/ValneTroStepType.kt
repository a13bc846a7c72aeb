package com.solviria.feature.valnetro.impl.page.cloneflow.presentation

/** The screens of the clone flow, in the order a user meets them. */
enum class ValneTroStepType {
    Intro,
    VoiceSampleRecord,
    VoiceSamplePreview,
    MediaFilePick,
    MediaFilePreview,
    Cloning,
    CloneFailed,
    SaveCloneVoice,
    EditCloneVoice,
}
