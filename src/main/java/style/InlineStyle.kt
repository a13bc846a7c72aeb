package style

import com.solviria.reader.nativ.css.FontVariant
import com.solviria.reader.nativ.css.VerticalAlign
import rm.TextShadow

/** Styling of an inline span (CSS of a span inside a paragraph); null means not set. */
data class InlineStyle(
    val textColor: Int? = null,
    val colorImportant: Boolean = false,
    val backgroundColor: Int? = null,
    val borderColor: Int? = null,
    val borderTop: Int? = null,
    val borderRight: Int? = null,
    val borderBottom: Int? = null,
    val borderLeft: Int? = null,
    val radius: Int? = null,
    val paddingHorizontal: Float? = null,
    val paddingVertical: Float? = null,
    val scale: Float? = null,
    val syntheticBold: Boolean = false,
    val syntheticItalic: Boolean = false,
    val fontVariant: FontVariant? = null,
    val verticalAlign: VerticalAlign? = null,
    val textShadow: TextShadow? = null,
    val underline: Boolean? = null,
    val dashedUnderline: Boolean = false,
    val lineThrough: Boolean = false,
    val overline: Boolean = false,
)

/** Ruby text over the chapter characters [startPos, endPos). */
data class RubyAnnotation(val text: String, val startPos: Int, val endPos: Int)
