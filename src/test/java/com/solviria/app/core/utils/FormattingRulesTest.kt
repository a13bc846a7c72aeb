/*
 * Pins three formatting rules: price with currency, prefix-first name joining, and splitting
 * milliseconds into whole hours and leftover minutes.
 */
package com.solviria.app.core.utils

import com.solviria.app.core.extensions.millisToHoursAndMinutes
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class FormattingRulesTest {

    @Test
    fun priceNeedsBothPartsAndANumber() {
        val saved = Locale.getDefault()
        // Fixes the default locale so the decimal separator is a dot; the previous locale is
        // restored in finally.
        Locale.setDefault(Locale.US)
        try {
            // The price is trimmed and printed with two decimals after the currency, while a blank
            // currency, a null price or a non-numeric price each give an empty string.
            assertEquals("USD 9.50", PriceFormatter.formatPrice(" 9.5 ", "USD"))
            assertEquals("", PriceFormatter.formatPrice("9.5", " "))
            assertEquals("", PriceFormatter.formatPrice(null, "USD"))
            assertEquals("", PriceFormatter.formatPrice("free", "USD"))
        } finally {
            Locale.setDefault(saved)
        }
    }

    @Test
    fun namesJoinPrefixFirst() {
        assertEquals("a_b", NameJoiner.joinName("b", "a"))
        // The separator is still placed when both parts are empty.
        assertEquals("-", NameJoiner.joinName("", "", "-"))
    }

    @Test
    fun millisSplitIntoWholeHoursAndLeftoverMinutes() {
        // 90 minutes plus 59,999 ms gives 1 hour 30 minutes, because a leftover under a minute is
        // dropped; 59,999 ms alone gives 0 and 0.
        assertEquals(1L to 30L, (90 * 60_000L + 59_999L).millisToHoursAndMinutes())
        assertEquals(0L to 0L, 59_999L.millisToHoursAndMinutes())
    }
}
