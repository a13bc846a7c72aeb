package settings

/**
 * One spacing slider: slider indices [minIndex]..[maxIndex] in steps of [step], mapped to values
 * within [range] by [toIndex] and [toValue]; [format] gives an index's label.
 */
class SpacingSetting(
    private val range: ClosedFloatingPointRange<Double>,
    private val minIndex: Int,
    private val maxIndex: Int,
    private val step: Int,
    private val defaultValue: Double,
    private val toIndex: (Double) -> Int,
    private val toValue: (Int) -> Double,
    private val format: (Int) -> String,
) {
    fun maxIndex(): Int = maxIndex

    /** The slider index of [value], kept within the range; NaN stands for the default value. */
    fun indexOf(value: Double): Int {
        val v = if (value.isNaN()) defaultValue else value.coerceIn(range)
        return snap(toIndex(v))
    }

    /** The value at a slider index; indices below [minIndex] give the value at [minIndex]. */
    fun valueAt(index: Int): Double = toValue(snap(index)).coerceIn(range)

    fun formatValue(index: Int): String = format(snap(index))

    private fun snap(index: Int): Int {
        val clamped = index.coerceIn(minIndex, maxIndex)
        return minIndex + (clamped - minIndex) / step * step
    }
}
