/*
 * Checks that elementOnlyStepForMixedDomStep maps the first, second and third child of
 * <p>a</p>tail<p>b</p> to CFI steps 2, 3 and 4.
 */
package com.solviria.reader.nativ.navigator

import org.jsoup.Jsoup
import org.junit.Assert.assertEquals
import org.junit.Test

class NativeCfiStepsTest {
    @Test
    fun elementsTakeEvenStepsAndTextTheOddStepAfterThem() {
        val body = Jsoup.parse("<p>a</p>tail<p>b</p>").body()
        assertEquals(listOf(2, 3, 4), (1..3).map { elementOnlyStepForMixedDomStep(body, it) })
    }
}
