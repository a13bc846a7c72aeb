package style

import org.readium.r2.navigator.preferences.Theme
import typography.FontSize
import kotlin.math.roundToInt

/** The EPUB preferences the native layout takes over. */
data class NativeStyleSettings(
    val colorMode: Theme?,
    val fontSize: Double,
    val lineHeight: Double,
    val paragraphSpacing: Double,
    val wordSpacing: Double,
    val letterSpacing: Double,
    val textAlignJustify: Boolean,
    val continuousReading: Boolean,
    /** The kept page margin in dp; null when none is kept. */
    val pageMargins: Double? = null,
)

/**
 * The same settings in the native layout's units: size in sp, extra line spacing in tenths of a dp,
 * paragraph spacing in tenths, margin in dp.
 */
data class NativeStyle(
    val fontSize: Int,
    val lineHeight: Int,
    val paragraphSpacing: Int,
    val letterSpacing: Float,
    val horizontalMargin: Int,
    val textAlign: Boolean,
    val fontScale: Double,
)

object NativeStyleConverter {
    private const val DEFAULT_MARGIN_DP = 16

    // The inverse of the settings panel: line height = base x 1.25 / 10, paragraph = base / 10.
    fun convert(settings: NativeStyleSettings): NativeStyle = NativeStyle(
        fontSize = FontSize.getSp(settings.fontSize),
        lineHeight = (settings.lineHeight * 8).roundToInt(),
        paragraphSpacing = (settings.paragraphSpacing * 10).roundToInt(),
        letterSpacing = settings.letterSpacing.toFloat(),
        horizontalMargin = settings.pageMargins?.roundToInt() ?: DEFAULT_MARGIN_DP,
        textAlign = settings.textAlignJustify,
        fontScale = settings.fontSize,
    )
}
