package math

object FloatMathUtils {
    /** [value] kept within 0..[max]. */
    fun clamp(value: Float, max: Float): Float = value.coerceIn(0f, max.coerceAtLeast(0f))

    fun atLeast(value: Float, min: Float): Float = if (value < min) min else value

    /** [value], raised to [min] when below it. */
    fun clampTo(value: Int, min: Int): Int = if (value < min) min else value
}
