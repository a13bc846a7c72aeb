package com.solviria.app.reader.widget

/** The day/night listener under the name most of its implementers use. */
typealias NightModeListener = DayNightModeListener
