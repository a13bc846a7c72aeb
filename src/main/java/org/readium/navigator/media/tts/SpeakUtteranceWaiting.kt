package org.readium.navigator.media.tts

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [TtsPlayer]'s `waiting`, as created by `speakUtterance`.
 */
internal class SpeakUtteranceWaiting(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, TtsPlayer::class.java, "waiting", "waiting()V", 0),
    Function0<Any?> {

    /**
     * Throws ClassCastException if the bound receiver is not a TtsPlayer.
     */
    override fun invoke(): Unit {
        (receiver as TtsPlayer<*, *, *, *>).waiting()
    }
}
