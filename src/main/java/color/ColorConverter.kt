package color

import androidx.annotation.ColorInt

/** An ARGB colour handed to a navigator's preferences (background, text, selection). */
data class ColorConverter(@ColorInt val int: Int)
