package com.solviria.app.core.utils

import kotlinx.coroutines.flow.MutableSharedFlow

/** An event flow with no replay whose tryEmit succeeds while its buffer has room. */
fun <T> sharedFlow(): MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 64)

/** A one-shot UI event flow: no replay, events kept while collectors are busy. */
fun <T> createEventFlow(): MutableSharedFlow<T> = MutableSharedFlow(extraBufferCapacity = 64)

fun <T> createSharedFlow(replay: Int = 0, extraBufferCapacity: Int = 0): MutableSharedFlow<T> =
    MutableSharedFlow(replay = replay, extraBufferCapacity = extraBufferCapacity)

/** A shared flow keeping the last [replay] values, whose tryEmit drops the oldest rather than fail. */
fun <T> createMutableSharedFlow(replay: Int = 0): MutableSharedFlow<T> =
    MutableSharedFlow(replay = replay, extraBufferCapacity = 64, onBufferOverflow = kotlinx.coroutines.channels.BufferOverflow.DROP_OLDEST)
