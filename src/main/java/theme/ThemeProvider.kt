/*
 * Maps each reading theme to the fixed colours that tables and inline boxes are drawn with, parsed
 * from hex strings on every call.
 */
package theme

import android.graphics.Color
import com.solviria.reader.nativ.css.override.Theme

/** Colours of a reading theme that tables and inline boxes are drawn with. */
data class ThemeTokens(
    val backgroundColor: Int,
    val textColor: Int,
    val headerBackground: Int,
    val borderColor: Int,
    val stripeColor: Int,
)

object ThemeProvider {
    /**
     * With no else branch this when must cover every Theme value, so a new theme needs its own
     * row. Arguments follow the field order: background, text, header background, border, stripe.
     */
    fun tokensFor(theme: Theme): ThemeTokens = when (theme) {
        Theme.LIGHT -> ThemeTokens(Color.WHITE, Color.parseColor("#222222"), Color.parseColor("#EEEEEE"), Color.parseColor("#BBBBBB"), Color.parseColor("#F7F7F7"))
        Theme.SEPIA -> ThemeTokens(Color.parseColor("#F4ECD8"), Color.parseColor("#5B4636"), Color.parseColor("#E8DCC0"), Color.parseColor("#B8A98C"), Color.parseColor("#EFE5CD"))
        Theme.DARK -> ThemeTokens(Color.parseColor("#121212"), Color.parseColor("#DDDDDD"), Color.parseColor("#2A2A2A"), Color.parseColor("#555555"), Color.parseColor("#1C1C1C"))
    }
}
