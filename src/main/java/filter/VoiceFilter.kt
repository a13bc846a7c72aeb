package filter

/** A filter chip of the voice list, on or off. */
data class VoiceFilter(private val selected: Boolean = false) {
    fun isSelected(): Boolean = selected
}
