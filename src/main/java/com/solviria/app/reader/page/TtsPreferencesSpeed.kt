package com.solviria.app.reader.page

import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.navigator.preferences.Configurable

/** The read-aloud speed of a navigator's preferences, as the reader page logs it; null for other navigators. */
val Configurable.Preferences<*>.speed: Double?
    get() = (this as? AndroidTtsPreferences)?.speed
