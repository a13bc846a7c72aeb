/*
 * Exposes a preferences StateFlow and forwards edits to a suspend callback supplied by the
 * creator; edit only awaits that callback, so persisting the change and updating the flow depend
 * entirely on it.
 */
package com.solviria.app.reader.preference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import settings.PreferencesModel

class PreferencesEditor<P : PreferencesModel.Preferences<P>>(
    preferences: StateFlow<P>,
    private val coroutineScope: CoroutineScope,
    private val editPreferences: suspend (preferences: P) -> Unit
) {

    val preferences: StateFlow<P> = preferences

    suspend fun edit(preferences: P) {
        editPreferences(preferences)
    }
}
