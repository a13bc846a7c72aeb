/*
 * Checks that a full CFI splits at "!" into package path and partial CFI. Input missing the
 * wrapper, the closing parenthesis, either side or the "!" yields an empty map.
 */
package epub.cfi

import org.junit.Assert.assertEquals
import org.junit.Test

class CfiParserTest {
    @Test
    fun splitsSpinePathFromDomPath() {
        assertEquals(mapOf("packagePath" to "/6/4[chap01]", "partialCfi" to "/4/2/1:10"), parseFullCfi("epubcfi(/6/4[chap01]!/4/2/1:10)"))
    }

    @Test
    fun malformedCfisGiveNothing() {
        listOf("/6/4!/4/2", "epubcfi(/6/4!/4/2", "epubcfi(!/4/2)", "epubcfi(/6/4!)", "epubcfi(/6/4)")
            .forEach { assertEquals(it, emptyMap<String, Any>(), parseFullCfi(it)) }
    }
}
