/*
 * Builds the language list for the selection page by merging two sources: the languages the device
 * text-to-speech engine reports and the locales of voices known to the repository. Each source
 * writes its own MutableStateFlow. The two flows are combined into one deduplicated list that is
 * shared eagerly in `viewModelScope`. `initData` creates a fresh engine, whose init callback fills
 * the device list, and then fills the remote list from stored voices and afterwards from the
 * server. `onCleared` shuts the engine down.
 */
package com.solviria.app.reader.page.language

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import logging.Logger
import java.util.HashSet
import java.util.Locale

class LanguageSelectViewModel : BaseViewModel() {
    companion object {
        private const val TAG = "LanguageSelectViewModel"
    }

    private var textToSpeech: TextToSpeech? = null
    private val availableLanguages = MutableStateFlow<List<Locale>>(ArrayList())
    private val remoteLanguages = MutableStateFlow<List<Locale>>(ArrayList())
    /**
     * Deduplicates by lowercase language code, keeping the first locale seen, with device
     * languages ahead of remote ones. Example: en_US, en_GB and fr_FR give [en, fr].
     */
    val availableLangList: StateFlow<List<Locale>> = availableLanguages.combine(
        remoteLanguages
    ) { available, remote ->
        Logger.d(
            TAG,
            "size: ${available.size} , ${remote.size} ,available:$available, remote:$remote"
        )
        // 去重
        val languages: MutableList<Locale> = ArrayList()
        val languageSet: MutableSet<String> = HashSet()
        for (locale in available + remote) {
            val language = locale.language.lowercase(Locale.ROOT)
            if (languageSet.add(language)) {
                languages.add(locale)
            }
        }
        // Country and variant are dropped, so every emitted Locale carries only its language.
        languages.map {
            Locale(it.language)
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    suspend fun initData(appContext: Context) {
        // Shutting down any earlier engine keeps repeated `initData` calls from leaving one
        // running.
        textToSpeech?.shutdown()
        textToSpeech = TextToSpeech(appContext, initListener)
        // Stored voices fill the list before the server call returns. A successful server response
        // replaces them, and a failure leaves them in place.
        getRemoteLangListLocal()
        getRemoteLangList()
    }

    private suspend fun getRemoteLangList() {
        when (val result = ReaderRepository.getRemoteVoiceFromServerNew()) {
            is Result.Success -> {
                Logger.d("TtsViewModel", "get remote voice list from server")
                remoteLanguages.value = result.data.map { it.getLocale() }
            }

            else -> {
            }
        }
    }

    private suspend fun getRemoteLangListLocal() {
        remoteLanguages.value = ReaderRepository.getRemoteVoices().map { it.getLocale() }
    }

    private fun onTtsInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // The engine may report a null set, which becomes an empty list. Non-success statuses
            // leave the previous value unchanged.
            availableLanguages.value = textToSpeech?.availableLanguages?.toList() ?: ArrayList()
        }
    }

    private val initListener: TextToSpeech.OnInitListener =
        TextToSpeech.OnInitListener { status ->
            onTtsInit(status);
        }

    override fun onCleared() {
        super.onCleared()
        textToSpeech?.shutdown()
        textToSpeech = null
    }
}
