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
    /** Page background colour. */
    var backgroundColor: Int = Color.parseColor("#F5F1E8")
    /** Scale of the book's own font sizes (1.0 = as set). */
    var fontScale: Double = 1.0
    /** Font file path or family name; null for the default face. */
    var fontFamily: String? = null
    /** Whether the text colour follows the background instead of [textColor]. */
    var autoFontColor: Boolean = true

    /** Body text size in sp, as views take it. */
    val textSize: Float get() = fontSize.toFloat()

    fun getDefaultPageAnim(): Int = pageAnim

    fun selectedPageAnim(): Int = pageAnim

    /** The page animation code, where 3 is the scroll layout. */
    fun layoutMode(): Int = pageAnim

    fun isAlignBothEnds(): Boolean = textJustify

    // One horizontal margin serves both sides.
    fun setMarginLeft(dp: Int) { horizontalMargin = dp }

    fun setMarginRight(dp: Int) { horizontalMargin = dp }

    fun setLineHeight(tenthsDp: Int) { lineSpacing = tenthsDp }

    fun setTextAlign(justify: Boolean) { textJustify = justify }

    // The settings panel's bases: line spacing in tenths of a dp, paragraph spacing in tenths,
    // letter spacing as is, the margin in sixteenths.
    fun lineSpacingBase(): Int = lineSpacing

    fun paragraphSpacingBase(): Int = paragraphSpacing

    fun characterSpacingBase(): Double = letterSpacing.toDouble()

    fun marginBase(): Int = horizontalMargin

    /** A picture behind the pages (null: [backgroundColor] alone), its tint alpha (0..100) and blur. */
    var background: android.graphics.drawable.Drawable? = null
    var backgroundTintAlphaPercent: Int = 0
    var backgroundBlurRadius: Float = 0f

    /** The settings themselves, as the navigator reaches them. */
    val instance: ColorPalette get() = this

    /** The page turn mode; 3 is scrolling. */
    fun pageMode(): Int = pageAnim

    /** [fontFamily] as the settings hand it over and back: "" for the default face. */
    var roundTripFontPath: String
        get() = fontFamily.orEmpty()
        set(value) {
            fontFamily = value.ifEmpty { null }
        }
}
