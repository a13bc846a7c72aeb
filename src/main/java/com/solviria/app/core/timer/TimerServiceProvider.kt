/*
 * Provides one lazily built timer service and implements it with a coroutine per running timer.
 * start replaces any timer of the same id and launches countDown, which sleeps in steps of at most
 * tickMillis, subtracts each step from the entry and emits Tick, then removes the entry and emits
 * Finish. pause cancels the job and keeps the time left; resume launches a new countdown from it.
 * Changes to the map and to an entry's time and job are made under a lock on the map.
 */
package com.solviria.app.core.timer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object TimerServiceProvider {
    /**
     * Built on the first getTimerService call, with the default scope and one-second ticks.
     */
    private val service: TimerService by lazy { CoroutineTimerService() }

    fun getTimerService(): TimerService = service
}

/** Counts down on a coroutine, ticking every [tickMillis]. */
internal class CoroutineTimerService(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val tickMillis: Long = 1000L
) : TimerService {
    private class Entry(val total: Long, var remaining: Long, val action: String, var job: Job?)

    private val timers = HashMap<String, Entry>()
    /**
     * No replay: a collector sees only later events. tryEmit drops an event when the buffer is
     * full, while emit in countDown suspends instead.
     */
    private val _events = MutableSharedFlow<TimerEvent>(extraBufferCapacity = 64)
    override val events: SharedFlow<TimerEvent> = _events

    override fun start(durationMillis: Long, timerId: String, action: String) {
        synchronized(timers) {
            // The old countdown is cancelled before the new entry is stored, so two jobs never
            // count one id.
            timers.remove(timerId)?.job?.cancel()
            val entry = Entry(durationMillis, durationMillis, action, null)
            timers[timerId] = entry
            _events.tryEmit(TimerEvent.Start(timerId, durationMillis))
            // The job is set inside the lock, so countDown's locked steps cannot run before
            // entry.job is assigned.
            entry.job = countDown(timerId, entry)
        }
    }

    private fun countDown(timerId: String, entry: Entry): Job = scope.launch {
        while (entry.remaining > 0) {
            // The last step is cut to what remains: 2500 ms with 1000 ms ticks runs 1000, 1000,
            // 500.
            val step = minOf(tickMillis, entry.remaining)
            delay(step)
            val left = synchronized(timers) {
                // If pause or stop cancelled the job after the delay ended but before the lock was
                // taken, the step is not subtracted.
                if (!isActive) return@launch
                entry.remaining -= step
                entry.remaining
            }
            // No Tick is sent at zero; the loop ends and Finish follows.
            if (left > 0) _events.emit(TimerEvent.Tick(timerId, left))
        }
        synchronized(timers) {
            if (!isActive) return@launch
            // Removed only while the map still holds this entry, so a timer restarted under the
            // same id stays.
            if (timers[timerId] === entry) timers.remove(timerId)
        }
        _events.emit(TimerEvent.Finish(timerId, entry.action))
    }

    private fun entry(timerId: String): Entry =
        timers[timerId] ?: throw TimerException("no timer $timerId")

    /**
     * An unknown id throws before anything is cancelled; Stop is emitted outside the lock.
     */
    override fun stop(timerId: String) {
        synchronized(timers) {
            entry(timerId).job?.cancel()
            timers.remove(timerId)
        }
        _events.tryEmit(TimerEvent.Stop(timerId))
    }

    override fun pause(timerId: String) {
        synchronized(timers) {
            val e = entry(timerId)
            // An already paused timer is left alone and no second Pause is emitted.
            if (e.job == null) return
            e.job?.cancel()
            e.job = null
            _events.tryEmit(TimerEvent.Pause(timerId, e.remaining))
        }
    }

    override fun resume(timerId: String) {
        synchronized(timers) {
            val e = entry(timerId)
            // A running timer is not resumed twice.
            if (e.job != null) return
            _events.tryEmit(TimerEvent.Resume(timerId, e.remaining))
            e.job = countDown(timerId, e)
        }
    }

    override fun getState(timerId: String): TimerState = synchronized(timers) {
        val e = entry(timerId)
        // Only a paused entry has no job; a finished timer is removed, so getState throws for it.
        if (e.job == null) TimerState.Paused(e.total, e.remaining)
        else TimerState.Running(e.total, e.remaining)
    }
}
