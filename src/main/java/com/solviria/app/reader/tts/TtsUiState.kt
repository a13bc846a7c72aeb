package com.solviria.app.reader.tts

// Load flags of the read-aloud voice panel.
data class TtsUiState(
    val hasVoices: Boolean = false,
    val isLoadComplete: Boolean = false,
    val hasLocale: Boolean = false,
)
