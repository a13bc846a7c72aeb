package editor

import org.readium.r2.navigator.preferences.Preference

/** A preferences editor that can set the page-turn gestures: tapping the page edges, and one-hand mode. */
interface PreferenceEditor {
    val clickToPageSupported: Preference<Boolean>
    val oneHandMode: Preference<Boolean>
}
