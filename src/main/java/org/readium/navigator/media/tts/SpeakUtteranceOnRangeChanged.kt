/*
 * Wraps a receiver as a one-argument function that forwards each IntRange to that TtsPlayer's
 * onRangeChanged.
 */
package org.readium.navigator.media.tts

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to [TtsPlayer]'s `onRangeChanged`, as created by `speakUtterance`.
 */
internal class SpeakUtteranceOnRangeChanged(
    receiver: Any
) : FunctionReferenceImpl(1, receiver, TtsPlayer::class.java, "onRangeChanged", "onRangeChanged(Lkotlin/ranges/IntRange;)V", 0),
    Function1<IntRange, Any?> {

    /**
     * The receiver is cast on every call, so a receiver that is not a TtsPlayer throws
     * ClassCastException here.
     */
    override fun invoke(range: IntRange): Unit {
        (receiver as TtsPlayer<*, *, *, *>).onRangeChanged(range)
    }
}
