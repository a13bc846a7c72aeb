package typography

import kotlin.math.roundToInt

/** Text size as an EPUB scale factor and as the native layout's sp; 1.0 is [DEFAULT_SP]. */
object FontSize {
    const val DEFAULT_SP = 20

    fun getFactor(sp: Int): Double = sp.toDouble() / DEFAULT_SP

    fun getSp(factor: Double): Int = (factor * DEFAULT_SP).roundToInt()
}
