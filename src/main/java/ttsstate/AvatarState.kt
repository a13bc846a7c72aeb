package ttsstate

/** Read-aloud as the bottom bar's play button shows it: loading, playing, paused, idle or ready. */
sealed class AvatarState {
    object TtsPlayStates : AvatarState()
    object Playing : AvatarState()
    object Paused : AvatarState()
    object Idle : AvatarState()
    object Ready : AvatarState()

    override fun toString(): String = javaClass.simpleName
}
