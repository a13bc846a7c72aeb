/*
 * Five fixed page colour modes, each pairing a stored id with a night flag and three colour
 * resources. fromValue turns a stored id back into its mode, with a fallback, and PDF pages fold
 * every mode down to day or night through pdfColorMode.
 */
package theme

import androidx.annotation.ColorRes
import com.solviria.app.reader.R

/** The reader's page colours; [id] is the stored value. */
sealed class ColorMode(
    val id: Int,
    val isNight: Boolean,
    @ColorRes val backgroundColorRes: Int,
    @ColorRes val contentColorRes: Int,
    @ColorRes val headerFooterTextColorRes: Int,
) {
    object WhiteMode : ColorMode(0, false, R.color.reader_color_bg_white, R.color.reader_color_reader_text, R.color.reader_header_footer_text_color)
    object BlackMode : ColorMode(1, true, R.color.reader_color_bg_black, R.color.reader_color_reader_text_night, R.color.reader_header_footer_text_color_dark)
    object YellowMode : ColorMode(2, false, R.color.reader_color_bg_yellow, R.color.reader_color_text_yellow, R.color.reader_header_footer_text_color_yellow)
    object GreenMode : ColorMode(3, false, R.color.reader_color_bg_green, R.color.reader_color_text_green, R.color.reader_header_footer_text_color_green)
    object BlueMode : ColorMode(4, false, R.color.reader_color_bg_blue, R.color.reader_color_text_blue, R.color.reader_header_footer_text_color_blue)

    /** PDF pages come in day and night only. */
    val pdfColorMode: ColorMode get() = if (isNight) BlackMode else WhiteMode

    /** The colours a PDF page takes for this mode. */
    fun resolve(): ColorMode = pdfColorMode

    /**
     * Prints the object's class name, such as "YellowMode", instead of the default identity
     * string.
     */
    override fun toString(): String = javaClass.simpleName

    companion object {
        /**
         * A new list on each access, in id order; fromValue only finds modes listed here.
         */
        val entries: List<ColorMode> get() = listOf(WhiteMode, BlackMode, YellowMode, GreenMode, BlueMode)

        /**
         * Example: fromValue(3) gives GreenMode; fromValue(9) matches no id and returns default,
         * WhiteMode unless another is passed.
         */
        fun fromValue(value: Int, default: ColorMode = WhiteMode): ColorMode =
            entries.firstOrNull { it.id == value } ?: default
    }
}
