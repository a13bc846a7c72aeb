package com.solviria.app.core.utils

import java.util.Locale

/** A byte count as a short label: "512 B", "1.5 KB", "2.3 MB", "1.1 GB". */
object FileSizeFormatter {
    private val units = arrayOf("B", "KB", "MB", "GB", "TB")

    fun format(bytes: Long?): String {
        var size = (bytes ?: 0L).coerceAtLeast(0L).toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.lastIndex) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "${size.toLong()} ${units[0]}"
        else String.format(Locale.US, "%.1f %s", size, units[unit])
    }
}
