package editors

/** A preferences editor that can set the text spacing preferences of a publication [P] with settings [S]. */
interface SpacingEditor<S, P> {
    val lineSpacingPref: SpacingPreference
    val paragraphSpacingPref: SpacingPreference
    val characterSpacingPref: SpacingPreference
    val wordSpacingPref: SpacingPreference
    val marginPref: SpacingPreference
}

/** One spacing preference: its value (null when unset), a setter, and the values it takes. */
interface SpacingPreference {
    val value: Double?

    fun set(value: Double?)

    fun range(): ClosedFloatingPointRange<Double>
}
