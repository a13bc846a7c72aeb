package org.readium.navigator.media.tts

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [TtsPlayer]'s `endWaiting`, as created by `speakUtterance`.
 */
internal class SpeakUtteranceEndWaiting(
    receiver: Any
) : FunctionReferenceImpl(0, receiver, TtsPlayer::class.java, "endWaiting", "endWaiting()V", 0),
    Function0<Any?> {

    /**
     * Throws ClassCastException if the bound receiver is not a TtsPlayer.
     */
    override fun invoke(): Unit {
        (receiver as TtsPlayer<*, *, *, *>).endWaiting()
    }
}
