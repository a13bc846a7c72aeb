package avatar

// Play state of read-aloud, shown by the avatar and the TTS controls.
sealed class AvatarState {
    object None : AvatarState()
    object Idle : AvatarState()
    object Started : AvatarState()
    object Loading : AvatarState()
    object Preparing : AvatarState()
    object Ready : AvatarState()
    object Playing : AvatarState()
    object Paused : AvatarState()
    object Preview : AvatarState()
    object Ended : AvatarState()
    object Stopped : AvatarState()
    object Completed : AvatarState()
    object Error : AvatarState()

    override fun toString(): String = javaClass.simpleName
}
