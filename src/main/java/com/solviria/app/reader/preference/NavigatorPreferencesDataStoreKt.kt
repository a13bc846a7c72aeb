/*
 * A top-level delegate gives every Context the same Preferences DataStore, backed by the file
 * named "navigator-preferences".
 */
package com.solviria.app.reader.preference

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

val Context.navigatorPreferencesDataStore by preferencesDataStore("navigator-preferences")
