// Stand-in for the Readium toolkit's navigator preferences API (not served): a component that
// takes preferences and exposes the settings they resolve to.
package org.readium.r2.navigator.preferences

import kotlinx.coroutines.flow.StateFlow

interface Configurable<S : Configurable.Settings, P : Configurable.Preferences<P>> {
    interface Settings

    interface Preferences<P : Preferences<P>> {
        /** These preferences, with [other]'s set values taking over. */
        operator fun plus(other: P): P
    }

    val settings: StateFlow<S>

    fun submitPreferences(preferences: P)
}

/** Edits a set of preferences. */
interface PreferencesEditor<P : Configurable.Preferences<P>> {
    val preferences: P

    fun clear()
}
