package com.solviria.app.data.model.dto.response

/** Today's reading: minutes read, the day's goal in minutes, and days in a row the goal was met. */
data class TodayReadingStatDTO(val readingTime: Int = 0, val targetReadingTime: Int = 0, val reachedDays: Int = 0)
