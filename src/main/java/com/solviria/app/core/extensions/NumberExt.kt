package com.solviria.app.core.extensions

/** The number in [text] (surrounding spaces allowed), or null when it is not one. */
fun parseDoubleOrNull(text: String?): Double? = text?.trim()?.toDoubleOrNull()

/** Whole hours and the minutes left over, e.g. 90 minutes → (1, 30). */
fun Long.millisToHoursAndMinutes(): Pair<Long, Long> {
    val totalMinutes = this / 60_000L
    return totalMinutes / 60L to totalMinutes % 60L
}
