/*
 * A timer's state: empty, or running or paused with its total and remaining milliseconds.
 */
package com.solviria.app.core.timer

sealed class TimerState {
    object Empty : TimerState()
    data class Running(val totalMillis: Long, val remainingMillis: Long) : TimerState()
    data class Paused(val totalMillis: Long, val remainingMillis: Long) : TimerState()
}
