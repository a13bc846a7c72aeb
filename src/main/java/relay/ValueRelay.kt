package relay

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Hands on the values it is given, replaying the last [replay] of them to new collectors. */
class ValueRelay<T>(replay: Int) {
    private val flow = MutableSharedFlow<T>(replay = replay, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val values: SharedFlow<T> = flow

    fun update(value: T) {
        flow.tryEmit(value)
    }
}
