/*
 * Pads single-digit hours with a zero: 7 gives "07:00", 14 gives "14:00".
 */
package com.solviria.app.reader.utils.extensions

fun formatHour(hour: Int): String = if (hour < 10) "0$hour:00" else "$hour:00"
