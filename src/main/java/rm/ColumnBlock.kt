package rm

/** A CSS multi-column block: [seq] tells blocks apart, [columnCount] and [columnGapPx] its flow. */
data class ColumnBlock(
    val seq: Int,
    val columnCount: Int,
    val columnGapPx: Int = 0,
)
