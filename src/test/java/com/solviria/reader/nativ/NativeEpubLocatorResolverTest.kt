package com.solviria.reader.nativ

import com.solviria.reader.nativ.navigator.NativeEpubLocatorResolver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NativeEpubLocatorResolverTest {

    private val hrefs = listOf("OEBPS/Text/c1.xhtml", "OEBPS/Text/c%202.xhtml", "OEBPS/Text/c3.xhtml")
    private val spines = intArrayOf(0, 1, 3)

    private fun resolve(packagePath: String?, href: String, explicit: Int? = null) =
        NativeEpubLocatorResolver.resolveChapterIndex(packagePath, explicit, href, hrefs, spines)

    @Test
    fun findsTheChapterOfALocatorByPackagePathThenIndexThenHref() {
        // Spine step 8 is spine item 3, the third chapter, whatever the href says.
        assertEquals(2, resolve("/6/8[c3]", "OEBPS/Text/c1.xhtml"))
        assertEquals(1, resolve(null, "OEBPS/Text/c1.xhtml", explicit = 1))
        // Hrefs match decoded, without fragment, on a path boundary either way.
        assertEquals(1, resolve("/6/5", "Text/c 2.xhtml#note"))
        assertNull(resolve(null, "Text/x.xhtml"))
        assertNull(resolve(null, "placeholder"))
    }
}
