package emotion

/**
 * The emotion-enhancement (expressive read-aloud) entry of the reader's menu. Callers switch over
 * it two ways: Loading/Unsupported/Available and Hidden/Checked/Available; [Hidden] is the only
 * kind of [Loading], [Checked] the only kind of [Unsupported], so both are exhaustive.
 */
sealed class EmotionEnhancementState {
    sealed class Loading : EmotionEnhancementState()

    /** Not known yet, or no book: the entry is not shown. */
    object Hidden : Loading()

    sealed class Unsupported : EmotionEnhancementState()

    /** The book is not a novel: the entry is shown dimmed with its switch at [isChecked]. */
    data class Checked(val isChecked: Boolean) : Unsupported()

    /** The book is a novel: the switch toggles the effect. */
    open class Available(val isEnabled: Boolean) : EmotionEnhancementState() {
        val isChecked: Boolean get() = isEnabled
        override fun equals(other: Any?) = other is Available && other.isEnabled == isEnabled
        override fun hashCode() = isEnabled.hashCode()
        override fun toString() = "Available(isEnabled=$isEnabled)"
    }

    /** Available, with the read-aloud ready to apply it. */
    class Ready(isEnabled: Boolean) : Available(isEnabled)
}
