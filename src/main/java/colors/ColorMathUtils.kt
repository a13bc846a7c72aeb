package colors

import android.graphics.Color

/** Arithmetic on ARGB colours. */
object ColorMathUtils {
    /** The colour [fraction] of the way from [from] to [to], each channel alike (0 gives from, 1 gives to). */
    fun blendColors(from: Int, to: Int, fraction: Float): Int {
        val f = fraction.coerceIn(0f, 1f)
        fun mix(a: Int, b: Int) = (a + (b - a) * f + 0.5f).toInt()
        return Color.argb(
            mix(Color.alpha(from), Color.alpha(to)),
            mix(Color.red(from), Color.red(to)),
            mix(Color.green(from), Color.green(to)),
            mix(Color.blue(from), Color.blue(to))
        )
    }

    /** [color] with its alpha set to [alpha] (0-255). */
    fun setAlphaComponent(color: Int, alpha: Int): Int = (color and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)
}
