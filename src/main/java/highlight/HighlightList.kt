package highlight

/** Colours of the reader's highlights. */
object HighlightList {
    /** Text colour of a search hit. */
    fun defaultColor(): Int = 0xFFD32F2F.toInt()
}
