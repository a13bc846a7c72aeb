package com.solviria.app.data.model.dto.request

/** One stretch of reading time (seconds) for a book, taken at [timestamp] (epoch seconds). */
data class ReadingDotRequest(val bookId: String, val duration: Long, val timestamp: Long)

/** A stretch read while offline, sent later with the day it belongs to. */
data class OfflineReadingDotRequest(val bookId: String, val duration: Long, val timestamp: Long)

/** The day's reading goal, in minutes. */
data class SetTargetReadingTimeRequest(val targetReadingTime: Int)

/** Moves a guest's daily statistics to the account that signed in. */
data class MergeGuestDailyStatRequest(val guestId: String)
