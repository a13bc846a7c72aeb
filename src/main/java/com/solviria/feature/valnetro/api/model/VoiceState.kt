package com.solviria.feature.valnetro.api.model

/** Where a cloned voice stands; [code] is the status number the server and the database keep. */
enum class VoiceState(val code: Int) {
    CLONING(0),
    NORMAL(1),
    FAILED(2);

    companion object {
        fun fromCode(code: Int?): VoiceState = entries.firstOrNull { it.code == code } ?: CLONING
    }
}
