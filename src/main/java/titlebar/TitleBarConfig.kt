package titlebar

import androidx.annotation.ColorRes
import com.solviria.app.core.R

/** The title bar's look under the current theme. */
data class TitleBarConfig(
    @ColorRes val backgroundColorRes: Int = R.color.core_title_bar_background,
    @ColorRes val titleColorRes: Int = R.color.core_title_bar_text,
)
