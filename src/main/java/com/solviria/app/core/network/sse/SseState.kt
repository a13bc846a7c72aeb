package com.solviria.app.core.network.sse

/**
 * State of a server-sent-event stream. The keyword search stream reports Streaming, Completed and
 * Timeout; the AI search stream Receiving, Done, Closed and Stopped. Each of these also falls in a
 * category the other screen matches on (Stopped, Failed, Unknown), so both screens' whens stay
 * exhaustive.
 */
sealed interface SseState {
    data object Idle : SseState
    data object Connecting : SseState

    /** A state outside the keyword stream's own (its screen ignores it). */
    sealed interface Unknown : SseState

    /** Events are arriving on the AI stream. */
    data object Receiving : Unknown

    /** Ended or stopped by the client ([reason]); the keyword stream's Streaming and Completed count here, so the AI screen shows them as loading. */
    open class Stopped(val reason: String? = null) : Unknown {
        override fun toString(): String = "Stopped($reason)"
    }

    data object Streaming : Stopped("streaming")
    data object Completed : Stopped("completed")
    data object Done : Stopped("done")

    open class Failed(val cause: Throwable? = null) : SseState {
        override fun toString(): String = "Failed(${cause?.message})"
    }

    data object Timeout : Failed()
    data object Closed : Failed()
}
