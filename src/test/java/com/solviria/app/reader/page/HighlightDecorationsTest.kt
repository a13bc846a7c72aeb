/*
 * Checks Highlight.toDecorations. An underline highlight gives one Underline decoration, and a
 * note highlight gives an Underline and a Note. Each decoration id is the highlight id plus a
 * suffix, and the selected flag sets isActive on every decoration.
 */
package com.solviria.app.reader.page

import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.mediatype.MediaType
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HighlightDecorationsTest {

    /**
     * Only the id and style vary. The same CFI string is given both as text and parsed, and the
     * `!!` fails fast if it does not parse.
     */
    private fun highlight(id: String, style: HighlightStyle) = Highlight(
        "", id, "book", "epubcfi(/6/4!/4/2,/1:5,/1:20)", "text", "", style, false, 0, 0, null,
        CFIUtil.parse("epubcfi(/6/4!/4/2,/1:5,/1:20)")!!, Locator(Url("c.xhtml")!!, MediaType.XHTML),
    )

    @Test
    fun anUnderlineIsOneMarkANoteAddsItsMarkerAndOnlyTheSelectedIsActive() {
        val context = RuntimeEnvironment.getApplication()
        val underline = highlight("u", HighlightStyle.UNDERLINE).toDecorations(context, selected = false)
        val note = highlight("n", HighlightStyle.NOTE).toDecorations(context, selected = true)

        assertEquals(listOf("u-underline"), underline.map { it.id })
        assertEquals(false, (underline.single().style as Decoration.Style.Underline).isActive)
        // The note's decorations come in a fixed order: the underline first, then the note marker.
        assertEquals(listOf("n-underline", "n-note"), note.map { it.id })
        assertEquals(true, (note[0].style as Decoration.Style.Underline).isActive)
        assertEquals(true, (note[1].style as Decoration.Style.Note).isActive)
    }
}
