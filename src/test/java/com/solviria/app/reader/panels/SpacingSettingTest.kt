/*
 * Checks that SpacingSetting clamps both slider indices and line-spacing values into their bounds.
 */
package com.solviria.app.reader.panels

import org.junit.Assert.assertEquals
import org.junit.Test
import settings.SpacingSetting
import java.util.Locale

class SpacingSettingTest {
    // Line spacing as the spacing page sets it up: indices 12..20 for 1.2..2.0, within 0.8..2.5.
    private val line = SpacingSetting(0.8.rangeTo(2.5), 12, 20, 1, 1.5, { (it * 10).toInt() }, { it / 10.0 },
        { String.format(Locale.US, "%.1f", it / 10.0) })

    @Test
    fun sliderIndicesAndValuesStayWithinTheirBounds() {
        assertEquals(15, line.indexOf(1.5))
        // 2.4 maps to index 24, which is above the maximum of 20; NaN gives the index of the
        // default 1.5.
        assertEquals(20, line.indexOf(2.4))
        assertEquals(15, line.indexOf(Double.NaN))
        // Index 3 is below the minimum of 12, so it reads as 1.2; formatValue clamps 25 to 20 and
        // formats it as "2.0".
        assertEquals(1.2, line.valueAt(3), 1e-9)
        assertEquals("2.0", line.formatValue(25))
    }
}
