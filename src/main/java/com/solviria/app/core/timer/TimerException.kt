/*
 * Thrown by the timer service when a call names a timer it does not hold.
 */
package com.solviria.app.core.timer

class TimerException(message: String) : Exception(message)
