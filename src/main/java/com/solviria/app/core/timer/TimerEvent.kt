/*
 * Events a timer service emits, each tagged with its timer's id: start with the duration, ticks,
 * pause and resume with the time left, stop, finish with the action given at start, and errors
 * with a message.
 */
package com.solviria.app.core.timer

/** What a [TimerService] reports about one of its timers. */
sealed class TimerEvent(private val id: String) {
    fun timerId(): String = id

    class Start(timerId: String, val durationMillis: Long) : TimerEvent(timerId)
    class Tick(timerId: String, val remainingMillis: Long) : TimerEvent(timerId)
    class Pause(timerId: String, val remainingMillis: Long) : TimerEvent(timerId)
    class Resume(timerId: String, val remainingMillis: Long) : TimerEvent(timerId)
    class Stop(timerId: String) : TimerEvent(timerId)
    class Finish(timerId: String, val action: String) : TimerEvent(timerId)
    class Error(timerId: String, private val error: String) : TimerEvent(timerId) {
        fun message(): String = error
    }

    /**
     * Shows only the event's class and timer id, e.g. Tick(sleep), not its times.
     */
    override fun toString(): String = "${javaClass.simpleName}(${timerId()})"
}
