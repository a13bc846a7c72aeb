package com.solviria.app.reader.tts

import android.net.Uri
import avatar.AvatarState
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.LocatorSource
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.preference.PreferencesManager
import com.solviria.app.reader.tts.native_.NativeTtsNavigatorFactory
import com.solviria.app.reader.tts.remotetts.RemoteTtsError
import com.solviria.app.reader.usecase.MultiRoleVoicePanelUseCase
import com.solviria.app.reader.utils.LocaleMatcher
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import editor.SettingsEditor
import emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import java.io.File
import org.readium.navigator.media.common.k_2
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Try
import settings.TtsSettings

class TtsViewModel : TtsNavigator.Listener,
    VoiceSelectionListener {
    private lateinit var scope: CoroutineScope
    private lateinit var bookId: String

    private lateinit var publication: Publication
    private lateinit var navigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, AndroidTtsEngine.Error, AndroidTtsEngine.Voice>
    private lateinit var remoteNavigatorFactory: TtsNavigatorFactory<AndroidTtsSettings, AndroidTtsPreferences, AndroidTtsPreferencesEditor, RemoteTtsError, AndroidTtsEngine.Voice>
    private lateinit var mediaService: MediaServiceFacade
    private lateinit var preferencesManager: PreferencesManager<AndroidTtsPreferences>
    private lateinit var moreMenuEmotionStateFlow: StateFlow<EmotionEnhancementState>
    private lateinit var bookFilePath: String
    private var multiRoleSupported: Boolean = false
    private var isMultiRoleEnabled: Boolean = false
    private lateinit var locatorSource: LocatorSource
    private lateinit var timerManager: TimerManager

    private lateinit var mutableEvents2: MutableStateFlow<TtsSettings>
    private lateinit var chunkPlaybackStateFlow: StateFlow<AvatarState>
    private lateinit var voiceItems: MutableStateFlow<List<VoiceItem>>
    private var cleanupJob: Job? = null
    private var playbackJob: Job? = null
    private lateinit var mutableSelectedVoice: MutableStateFlow<VoiceItem>
    private lateinit var selectedVoice: StateFlow<VoiceItem>
    private lateinit var loadingState: MutableStateFlow<Boolean>
    private lateinit var playbackSpeedFlow: MutableStateFlow<Float>
    private lateinit var eventChannel: Channel<TtsEvent>

    sealed class TtsEvent {
        class ErrorEvent(val error: TtsException): TtsEvent()
        class LanguageEvent(val language: Language): TtsEvent()
    }

    data class MultiRoleEnableContext(
        val language: String,
        val position: String
    )

    private lateinit var currentLocator3: MutableStateFlow<Locator>

    private suspend fun generateNativeTtsNavigator(
        initLocator: Locator?
    ): TtsNavigator<*, *, *, *>? {
        Logger.debug(TAG, "generateNativeTtsNavigator initLocator:$initLocator")

        /**
         * The local or remote engine is chosen by the selected voice type, the same rule
         * generateTtsNavigator uses.
         */
        val isLocalMode = selectedVoice.value is VoiceItem.LocalVoiceItem

        // 获取书籍元数据
        val title = Reader.getSession()?.bookRepository?.getBookStateFlow()?.value?.title
        /**
         * Title and cover are null when there is no session or no book state. The navigator is
         * then built without them.
         */
        val bookCoverPath = Reader.getSession()?.bookRepository?.getBookStateFlow()?.value?.bookCover
        // 这里将本地路径包装为 File Uri。
        val bookCover = bookCoverPath?.let { Uri.fromFile(File(it)) }

        val engineFactory = if (isLocalMode) {
            with(navigatorFactory) { l() }
        } else {
            with(remoteNavigatorFactory) { l() }
        }

        val factory = NativeTtsNavigatorFactory(
            application = BaseApp.getInstance(),
            publication = this.publication,
            ttsEngineFactory = engineFactory,
            defaultMetadata = k_2(
                title = title,
                artworkUri = bookCover
            )
        )

        /**
         * Preferences are read once here. Later edits do not reach this navigator through this
         * call.
         */
        val preferences = getUserPreferencesViewModel().editor.value.preferences

        val r = factory.createNavigator(
            listener = this,
            initialLocator = initLocator,
            initialPreferences = preferences
        )

        return when (r) {
            is Try.Success -> r.value
            is Try.Failure -> {
                // Unlike generateTtsNavigator, this path only logs the failure and sends no
                // ErrorEvent, so callers must handle the null result.
                Logger.error(TAG, "generateNativeTtsNavigator failed: ${r.value.message}")
                null
            }
        }
    }

    private fun buildRecommendedVoices(allRemoteVoice: List<VoiceItem>): List<VoiceItem> {
        val supportedLocales = collectLocales(allRemoteVoice)
        val preferredLocale = resolveSupportedLocale(supportedLocales)
        Logger.debug(TAG, "generateRecommendVoiceList:$allRemoteVoice, preferredLocale:$preferredLocale")
        // Only BaseVoiceItem entries carry a locale to match. Other voice item kinds are never
        // recommended.
        val matchedVoices = allRemoteVoice.filter {
            it is VoiceItem.BaseVoiceItem && LocaleMatcher.matches(it.locale, preferredLocale)
        }.take(6)

        // A full page of six voices in the preferred locale leaves no room for the en-US fallback.
        if (matchedVoices.size >= 6) {
            return matchedVoices
        }

        // The fallback fills only the remaining slots, so the list never exceeds six. For example,
        // 4 matched voices leave room for at most 2 en-US voices. Matched voices always come
        // first.
        val englishFallback = allRemoteVoice.filter {
            it is VoiceItem.BaseVoiceItem &&
                    it.locale.language.equals("en", ignoreCase = true) &&
                    it.locale.country.equals("US", ignoreCase = true)
        }.take(6 - matchedVoices.size)

        return matchedVoices + englishFallback
    }

    /**
     * The running TTS session is stopped before the new one starts, so two navigators never play
     * at once. The locator is published before the coroutine runs, so observers see the target
     * position even while the navigator is still being created.
     */
    private fun launchPlayback(locator: Locator, autoPlay: Boolean) {
        stopTts(false, false)
        currentLocator3.value = locator
        // Each call replaces playbackJob with the newest launch.
        playbackJob = scope.launch {
            startFromLocator(locator, autoPlay)
        }
    }

    private suspend fun generateTtsNavigator(initLocator: Locator?): TtsNavigator<*, *, *, *>? {
        Logger.debug(TAG, "generateTtsNavigator initLocator:$initLocator")
        // Multi-role playback always takes the native navigator path, whatever voice is selected.
        if (isMultiRoleEnabled) {
            return generateNativeTtsNavigator(initLocator)
        }

        // Any voice that is not a LocalVoiceItem is treated as remote.
        val isLocalMode = selectedVoice.value is VoiceItem.LocalVoiceItem
        Logger.debug(TAG, "generateTtsNavigator preferences after:${getUserPreferencesViewModel().editor.value.preferences}")
        Logger.debug(TAG, "generateTtsNavigator preferences publication:${publication.o().m()}")
        Logger.debug(TAG, "select:${if (isLocalMode) " local" else " remote"}")

        return if (isLocalMode) {
            val r = with(navigatorFactory) {
                val preferences =
                    getUserPreferencesViewModel().editor.value.preferences
                createNavigator(
                    listener = this@TtsViewModel,
                    initialLocator = initLocator,
                    initialPreferences = preferences
                )
            }
            when (r) {
                is Try.Success -> r.value
                is Try.Failure -> {
                    // A failure here is reported to the UI and the caller gets null. send suspends
                    // while the channel has no room.
                    eventChannel.send(
                        TtsEvent.ErrorEvent(
                            TtsException.NavigatorFactoryError(r.value)
                        )
                    )
                    null
                }
            }
        } else {
            val r = with(remoteNavigatorFactory) {
                val preferences =
                    getUserPreferencesViewModel().editor.value.preferences
                createNavigator(
                    listener = this@TtsViewModel,
                    initialLocator = initLocator,
                    initialPreferences = preferences
                )
            }
            when (r) {
                is Try.Success -> r.value
                is Try.Failure -> {
                    // On the remote path the error's cause is also logged, since the message alone
                    // may not identify the remote failure.
                    Logger.error(
                        TAG,
                        "init remote failed: msg ${r.value.message} cause ${r.value.cause?.message}"
                    )
                    eventChannel.send(
                        TtsEvent.ErrorEvent(
                            TtsException.NavigatorFactoryError(r.value)
                        )
                    )
                    null
                }
            }
        }
    }

    private fun stopPreviewPlayback(clearMultiRoleState: Boolean) {
        Logger.debug(TAG, "stopAllPreviewPlayback clearMultiRoleState=$clearMultiRoleState")
        // Both preview controllers are stopped, so neither kind of preview keeps playing.
        getPreviewController2().stop()
        getPreviewController().stopPlayback()
        loadingState.value = false
        // The speed is reset to 0f together with the loading flag once preview playback stops.
        playbackSpeedFlow.value = 0f

        // Multi-role preview state is kept unless the caller asks to clear it.
        if (clearMultiRoleState) {
            clearMultiRolePreview()
        }
    }

    companion object {
        private const val TAG = "TtsViewModel"

        /**
         * @description 创建TTS偏好设置编辑器
         * @param preferences 初始偏好设置
         * @return 偏好设置编辑器
         */
        private fun createLocalEditor(
            ttsViewModel: TtsViewModel,
            preferences: AndroidTtsPreferences
        ): SettingsEditor {
            val baseEditor = ttsViewModel.navigatorFactory.createPreferencesEditor(preferences)
            // With no active navigator the editor gets an empty voice set.
            val voices = ttsViewModel.currentNavigator()
                ?.voices
                ?: emptySet()

            Logger.debug(TAG, "create local tts editor voices:$voices")
            return LocalTtsPreferencesEditor(
                baseEditor = baseEditor,
                voices = voices
            )
        }

        /**
         * Create a multi-role voice panel use case.
         *
         * @return MultiRoleVoicePanelUseCase instance.
         */
        private fun TtsViewModel.createMultiRolePanelUseCase(): MultiRoleVoicePanelUseCase {
            return MultiRoleVoicePanelUseCase(
                scope = scope,
                multiRoleRepositoryProvider = ::provideMultiRoleRepository,
                chapterDataProvider = ::provideBookStateRepository,
                onChapterSelected = { },
                uploadPreparationProvider = { uploadPreparationOf(this) },
                isMultiRoleSupported = { isMultiRoleSupported(this) }
            )
        }

        /**
         * Provide multi-role repository implementation.
         *
         * @return Multi-role repository instance.
         */
        private fun provideMultiRoleRepository(): MultiRoleRepository? {
            // This is null when no provider is registered with Reader.
            return Reader.getMultiRoleRepositoryProvider()?.invoke()
        }

        /**
         * Provide book state repository implementation.
         *
         * @return Book state repository instance.
         */
        private fun provideBookStateRepository(): BookStateRepository? {
            // This is null when no provider is registered with Reader.
            return Reader.getReaderBookStateRepositoryProvider()?.invoke()
        }
    }
}
