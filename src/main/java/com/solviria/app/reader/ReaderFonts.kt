/*
 * Adds two font families to FontFamily's companion, and each read builds a new FontFamily.
 */
package com.solviria.app.reader

import preferences.FontFamily

val FontFamily.Companion.LITERATA: FontFamily
    get() = FontFamily("Literata")

val FontFamily.Companion.TIMES_NEW_ROMAN: FontFamily
    get() = FontFamily("TimesNewRoman")
