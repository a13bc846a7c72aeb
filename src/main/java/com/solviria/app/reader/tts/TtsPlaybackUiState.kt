package com.solviria.app.reader.tts

// Whether read-aloud is speaking, as the panel shows it.
data class TtsPlaybackUiState(val isSpeaking: Boolean = false)
