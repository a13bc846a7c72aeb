package tts

/** The read-aloud control's state in the reader's bottom bar. */
sealed class TtsPlayState {
    object Preparing : TtsPlayState()
    object Playing : TtsPlayState()
    object Paused : TtsPlayState()
    object Stopped : TtsPlayState()
}
