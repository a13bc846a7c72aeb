package com.solviria.app.core.timer

import kotlinx.coroutines.flow.Flow

/** Named countdown timers; [events] reports every timer's changes. */
interface TimerService {
    val events: Flow<TimerEvent>

    /** Starts (or restarts) [timerId]; [action] is reported with its Finish. */
    fun start(durationMillis: Long, timerId: String, action: String)

    @Throws(TimerException::class)
    fun stop(timerId: String)

    @Throws(TimerException::class)
    fun pause(timerId: String)

    @Throws(TimerException::class)
    fun resume(timerId: String)

    /** Throws [TimerException] when no timer of that id exists. */
    @Throws(TimerException::class)
    fun getState(timerId: String): TimerState
}
