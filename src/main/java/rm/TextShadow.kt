package rm

/** CSS text-shadow: offsets and blur in px, ARGB colour. */
data class TextShadow(
    val offsetX: Float,
    val offsetY: Float,
    val blur: Float,
    val color: Int,
)
