/*
 * Stores one timestamp in a private SharedPreferences file. Callers use the interface; the class
 * is the SharedPreferences implementation.
 */
package com.solviria.app.data.preference.readingstat

import android.content.Context

/** When (epoch seconds) a guest began using the reading statistics; null until set. */
interface IReadingStatMetaPreference {
    fun getGuestUseStatisticFunTime(): Long?

    fun saveGuestUseStatisticFunTime(time: Long)
}

class ReadingStatMetaPreference(context: Context) : IReadingStatMetaPreference {
    private val prefs = context.getSharedPreferences("reading_stat_meta", Context.MODE_PRIVATE)

    /**
     * contains() is checked first, so an unset key reads as null rather than as getLong's fallback
     * of 0.
     */
    override fun getGuestUseStatisticFunTime(): Long? =
        if (prefs.contains(KEY)) prefs.getLong(KEY, 0) else null

    override fun saveGuestUseStatisticFunTime(time: Long) {
        prefs.edit().putLong(KEY, time).apply()
    }

    private companion object {
        const val KEY = "guest_use_statistic_fun_time"
    }
}
