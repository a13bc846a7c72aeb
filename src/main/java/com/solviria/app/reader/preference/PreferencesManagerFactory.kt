package com.solviria.app.reader.preference

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlin.reflect.KClass
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import org.readium.r2.navigator.preferences.PreferencesFilter
import org.readium.r2.navigator.preferences.PreferencesSerializer
import settings.PreferencesModel

/**
 * Builds editors over one navigator's preferences kept in [dataStore] under a name, as JSON: what
 * [mutablePreferences] keeps is written, [preferencesMutator] mends what is read back; the
 * background (image and opacity) is kept beside them.
 */
open class PreferencesManagerFactory<P : PreferencesModel.Preferences<P>>(
    private val dataStore: DataStore<Preferences>,
    private val clazz: KClass<*>,
    private val serializer: PreferencesSerializer<P>,
    private val mutablePreferences: PreferencesFilter<P>,
    private val preferencesMutator: PreferencesFilter<P>,
    private val initial: P,
    private val toBackgroundPreferences: ((P) -> ReaderBackgroundPreferences)? = null,
    private val withBackgroundPreferences: ((P, ReaderBackgroundPreferences) -> P)? = null,
) {
    suspend fun createPreferencesEditor(name: String): PreferencesEditor<P> {
        val key = stringPreferencesKey("${clazz.simpleName}-$name")
        val backgroundKey = stringPreferencesKey("${clazz.simpleName}-$name-background")
        val stored = dataStore.data.first()
        var current = stored[key]?.let { runCatching { preferencesMutator.filter(serializer.deserialize(it)) }.getOrNull() } ?: initial
        val background = stored[backgroundKey]?.let { ReaderBackgroundPreferencesSerializer.fromJson(it) }
        if (background != null && withBackgroundPreferences != null) current = withBackgroundPreferences.invoke(current, background)
        val state = MutableStateFlow(current)
        return PreferencesEditor(state, CoroutineScope(SupervisorJob() + Dispatchers.IO)) { edited ->
            // Held first: a writer whose scope ends while the store writes (a reader closed at once) would not set it after.
            state.value = edited
            dataStore.edit { prefs ->
                prefs[key] = serializer.serialize(mutablePreferences.filter(edited))
                toBackgroundPreferences?.let { prefs[backgroundKey] = ReaderBackgroundPreferencesSerializer.toJson(it(edited)) }
            }
        }
    }
}
