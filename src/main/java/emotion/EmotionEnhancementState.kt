package emotion

/**
 * The more menu's emotion-enhancement row. The reader splits it into loading / unsupported /
 * available, the menu into hidden / checked (greyed) / available: each leaf stands in both.
 */
sealed interface EmotionEnhancementState {

    /** Not known yet. */
    sealed interface Loading : EmotionEnhancementState

    /** The book can't use it (shown greyed; a tap explains why). */
    sealed interface Unsupported : EmotionEnhancementState

    /** Usable, with its switch. */
    sealed interface Ready : EmotionEnhancementState {
        val isEnabled: Boolean
    }

    /** The row is hidden while the state is not known. */
    data object Hidden : Loading

    data class Checked(val isChecked: Boolean) : Unsupported

    data class Available(override val isEnabled: Boolean) : Ready {
        val isChecked: Boolean get() = isEnabled
    }
}
