package palette

import android.graphics.Color

/** The reader's text settings: sizes, spacing, margins and colours that layout and drawing read. */
object ColorPalette {
    /** Body text size in sp. */
    var fontSize: Int = 20
    /** Extra line spacing in tenths of a dp. */
    var lineSpacing: Int = 12
    /** Space after a paragraph in dp. */
    var paragraphSpacing: Int = 8
    /** Extra space between glyphs in px. */
    var letterSpacing: Float = 0f
    var horizontalMargin: Int = 16
    var verticalMargin: Int = 16
    var textJustify: Boolean = true
    var firstLineIndentEnabled: Boolean = true
    var textColor: Int = Color.parseColor("#3E3D3B")
    var linkColor: Int = Color.parseColor("#2F6FD6")
    var pageAnim: Int = 0

    fun getDefaultPageAnim(): Int = pageAnim
}
