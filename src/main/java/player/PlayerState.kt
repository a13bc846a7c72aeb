package player

/** Where a voice's playback stands, as the voice list shows it. */
enum class PlayerState {
    Idle,
    Buffering,
    Playing,
}
