package math

object MathUtils {
    /** The closest whole number, halves rounding up (as [Math.round]). */
    fun round(value: Double): Long = Math.round(value)
}
