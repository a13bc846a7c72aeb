package com.solviria.app.reader.preference

import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.readium.r2.navigator.preferences.PreferencesEditor as NavigatorPreferencesEditor
import org.readium.adapter.txtlegado.navigator.LegadoTxtPreferences
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import reader.session.ReaderInitData
import reader.session.TxtReaderInit
import reader.session.EpubReaderInit
import reader.session.NovelPublication
import org.readium.r2.navigator.epub.EpubPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferences
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import settings.PreferencesModel

/**
 * The reader's preferences of one navigator (settings [S], preferences [P]): [editor] is rebuilt
 * from the stored preferences each time they change; [commit] stores what the editor holds.
 */
class UserPreferencesViewModel<S, P : PreferencesModel.Preferences<P>>(
    private val viewModelScope: CoroutineScope,
    private val preferencesManager: PreferencesEditor<P>,
    private val createPreferencesEditor: (P) -> NavigatorPreferencesEditor<*>,
) {
    val editor: StateFlow<NavigatorPreferencesEditor<*>> = preferencesManager.preferences
        .map(createPreferencesEditor)
        .stateIn(viewModelScope, SharingStarted.Eagerly, createPreferencesEditor(preferencesManager.preferences.value))

    fun commit() {
        @Suppress("UNCHECKED_CAST")
        val preferences = editor.value.preferences as P
        viewModelScope.launch { preferencesManager.edit(preferences) }
    }

    /** The stored preferences, as they change. */
    val preferences: StateFlow<P> get() = preferencesManager.preferences

    fun preferencesState(): StateFlow<P> = preferences

    /** Hands the editor's preferences to [navigator] while [owner] is started, as they change. */
    fun bind(navigator: Any, owner: androidx.lifecycle.LifecycleOwner) {
        val configurable = navigator as? org.readium.r2.navigator.preferences.Configurable<*, *> ?: return
        owner.lifecycleScope.launch {
            owner.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
                editor.collect { configurable.submitAny(it.preferences) }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <Q : org.readium.r2.navigator.preferences.Configurable.Preferences<Q>>
        org.readium.r2.navigator.preferences.Configurable<*, Q>.submitAny(preferences: Any) = submitPreferences(preferences as Q)

    companion object {
        /**
         * The view model of the opened book: a reader whose init data carries its preferences store
         * gets one whose editor edits them; the others have none (their settings go elsewhere).
         */
        fun create(scope: CoroutineScope, initData: ReaderInitData): UserPreferencesViewModel<*, *>? = when (initData) {
            is TxtReaderInit -> UserPreferencesViewModel<Any?, LegadoTxtPreferences>(scope, initData.preferencesManager) {
                EpubPreferencesEditor(it)
            }
            is EpubReaderInit -> UserPreferencesViewModel<Any?, EpubPreferences>(scope, initData.preferencesManager) { EpubPreferencesEditor(it) }
            is NovelPublication -> UserPreferencesViewModel<Any?, PdfiumPreferences>(scope, initData.preferencesManager) { PdfiumPreferencesEditor(it) }
            else -> null
        }
    }
}
