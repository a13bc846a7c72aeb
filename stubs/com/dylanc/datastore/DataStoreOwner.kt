// Stands in for com.dylanc:datastore-ktx (DataStoreOwner), which the registry does not serve:
// property-named keys of an androidx DataStore<Preferences> file, one file per name.
package com.dylanc.datastore

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import com.blankj.utilcode.util.Utils
import java.util.concurrent.ConcurrentHashMap
import kotlin.properties.ReadOnlyProperty
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

interface IDataStoreOwner {
    val dataStore: DataStore<Preferences>

    fun booleanPreference(): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Boolean>> = preference(::booleanPreferencesKey)

    fun stringPreference(): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<String>> = preference(::stringPreferencesKey)

    fun intPreference(): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Int>> = preference(::intPreferencesKey)

    fun longPreference(): ReadOnlyProperty<IDataStoreOwner, DataStorePreference<Long>> = preference(::longPreferencesKey)

    private fun <T> preference(key: (String) -> Preferences.Key<T>) =
        ReadOnlyProperty<IDataStoreOwner, DataStorePreference<T>> { owner, property ->
            DataStorePreference(owner.dataStore, key(property.name))
        }
}

/** One key of the store. */
class DataStorePreference<T>(private val dataStore: DataStore<Preferences>, val key: Preferences.Key<T>) {
    fun asFlow(): Flow<T?> = dataStore.data.map { it[key] }

    suspend fun get(): T? = asFlow().first()

    suspend fun set(value: T?) {
        dataStore.edit { if (value == null) it.remove(key) else it[key] = value }
    }
}

/** The store in the app's files named [name]; one DataStore per file, as DataStore requires. */
open class DataStoreOwner(name: String) : IDataStoreOwner {
    override val dataStore: DataStore<Preferences> = stores.computeIfAbsent(name) {
        val context: Context = Utils.getApp()
        OffCallerDataStore(PreferenceDataStoreFactory.create { context.preferencesDataStoreFile(name) })
    }

    private companion object {
        val stores = ConcurrentHashMap<String, DataStore<Preferences>>()
    }
}

/** Changes run on the IO threads, not the writer's (DataStore runs a change in its caller's context, which may stop). */
private class OffCallerDataStore(private val store: DataStore<Preferences>) : DataStore<Preferences> by store {
    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences =
        withContext(Dispatchers.IO) { store.updateData(transform) }
}
