package editors

import org.readium.r2.navigator.preferences.Preference

/** A preferences editor that can set the text spacing preferences of a publication [P] with settings [S]. */
interface SpacingEditor<S, P> {
    val lineSpacingPref: SpacingPreference
    val paragraphSpacingPref: SpacingPreference
    val characterSpacingPref: SpacingPreference
    val wordSpacingPref: SpacingPreference
    val marginPref: SpacingPreference
}

/** One spacing preference, with the values it takes. */
interface SpacingPreference : Preference<Double> {
    fun range(): ClosedFloatingPointRange<Double>
}
