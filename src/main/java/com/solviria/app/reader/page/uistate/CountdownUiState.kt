package com.solviria.app.reader.page.uistate

/** The read-aloud sleep timer as the reader shows it. */
data class CountdownUiState(
    val isMenuExpanded: Boolean,
    val isRunning: Boolean,
    /** What is left, "mm:ss". */
    val remainingTime: String,
    /** The timer's length in whole minutes. */
    val minutes: Int,
) {
    /** The countdown toast shows while the menu, which shows the timer itself, is closed. */
    val isToastEnabled: Boolean get() = !isMenuExpanded

    val isActive: Boolean get() = isRunning

    /** The countdown shows while the timer runs, reading what is left. */
    val isVisible: Boolean get() = isRunning

    val text: String get() = remainingTime

    companion object {
        fun initial() = CountdownUiState(false, false, "", 0)

        fun empty() = initial()

        /** 61,000 ms gives "01:01"; a partly spent second counts as whole. */
        fun formatRemaining(remainingMillis: Long): String {
            val seconds = (remainingMillis.coerceAtLeast(0) + 999) / 1000
            return "%02d:%02d".format(seconds / 60, seconds % 60)
        }
    }

    /** Read by the timer dialog under these names. */
    val isTimerRunning: Boolean get() = isRunning
    val totalMinutes: Int get() = minutes
}
