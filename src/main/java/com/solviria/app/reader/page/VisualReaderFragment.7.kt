package com.solviria.app.reader.page

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import callbacks.ReaderCallbacks
import com.solviria.app.reader.R
import com.solviria.app.reader.tts.LocalTtsPreferencesEditor
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.utils.FlowObserver
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import playback.PlayState

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var pageIndex: Int = 1
    private var barsVisible: Boolean = true
    private var bookmarkSideHidden: Boolean = false

    private var isBookmarkVisible: Boolean = false

    private var catalogueDialog: CatalogueDialog? = null
    private var ttsSpeedPopup: TtsSpeedPopupWindow? = null
    private var voiceSelectPopup: VoiceSelectPopupWindow? = null

    private var isTtsPlaying: Boolean = false

    private var intentLauncher: ActivityResultLauncher<Intent>? = null

    inner class NavigatorEventListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            // The Boolean reports to the navigator whether the activation was handled.
            return handleNavigatorEvent(event)
        }
    }

    companion object {
        // Maps a duration in minutes to its bucket label.
        private fun formatDuration(durationMinutes: Long): String = when {
            // The upper bound is inclusive, so zero and negative values fall into "(0,1]". For
            // example, 7 gives "(5,10]" and 61 gives ">60".
            durationMinutes <= 1 -> "(0,1]"
            durationMinutes <= 5 -> "(1,5]"
            durationMinutes <= 10 -> "(5,10]"
            durationMinutes <= 20 -> "(10,20]"
            durationMinutes <= 30 -> "(20,30]"
            durationMinutes <= 40 -> "(30,40]"
            durationMinutes <= 50 -> "(40,50]"
            durationMinutes <= 60 -> "(50,60]"
            else -> ">60"
        }
    }

    private fun setupTts() {
        // The background tint marks the spoken utterance and the foreground tint marks the current
        // token.
        val highlightColorBackground = resources.getColor(R.color.reader_color_tts_background, null)
        val highlightColorForeground = resources.getColor(R.color.reader_color_tts_foreground, null)
        // Without a TtsViewModel, no observer is registered and the TTS menu is never updated.
        val ttsViewModel = readerModel.ttsViewModel ?: return

        val voicesEmpty = ttsViewModel.voiceListState.map { it.isEmpty() }
        val voicesOwner = viewLifecycleOwner
        voicesOwner.lifecycle.addObserver(FlowObserver(voicesOwner, voicesEmpty) { isEmpty ->
            Logger.d("VisualReaderFragment", "allVoiceList is empty $isEmpty")
            binding.ttsBottomMenu.setAvailable(!isEmpty)
            // A change in voice availability re-evaluates the TTS state.
            onTtsStateChanged(ttsViewModel)
        })

        val panelStates = ttsViewModel.panelState
        val panelOwner = viewLifecycleOwner
        panelOwner.lifecycle.addObserver(FlowObserver(panelOwner, panelStates) { state ->
            handleTtsPanel(state)
        })

        val multiRolePanelStates = ttsViewModel.multiRolePanelState
        val multiRolePanelOwner = viewLifecycleOwner
        multiRolePanelOwner.lifecycle.addObserver(FlowObserver(multiRolePanelOwner, multiRolePanelStates) { state ->
            handleMultiRolePanel(state)
        })

        val editors = ttsViewModel.createPreferencesViewModel().editor
        val editorOwner = viewLifecycleOwner
        editorOwner.lifecycle.addObserver(FlowObserver(editorOwner, editors) { editor ->
            Logger.d("VisualReaderFragment", "collect voices and speed:" + editor.preferences.speed)
            if (editor is LocalTtsPreferencesEditor) {
                binding.ttsBottomMenu.setSpeed(editor.preferences.speed)
                // The voice is read here only for logging.
                val voice = editor.voiceFlow.value
                Logger.d("VisualReaderFragment", "collect voices:" + voice?.value)
            }
        })

        val errorEvents = ttsViewModel.errorEvents
        val errorOwner = viewLifecycleOwner
        errorOwner.lifecycle.addObserver(FlowObserver(errorOwner, errorEvents) { error ->
            when (error) {
                is TtsViewModel.TtsEvent.ErrorEvent -> {
                    Logger.e("VisualReaderFragment", "tts playback error: ${error.error.message}")
                }

                is TtsViewModel.TtsEvent.LanguageEvent -> {
                    applyLanguage(error.language2)
                }

                else -> {
                    Logger.d("VisualReaderFragment", "error  not implement yet")
                }
            }
        })

        val playStates = readerModel.timerManager
        val playStateOwner = viewLifecycleOwner
        playStateOwner.lifecycle.addObserver(FlowObserver(playStateOwner, playStates) { timerPlayState ->
            binding.ttsBottomMenu.setPlaying(timerPlayState)
            Logger.d("VisualReaderFragment", "playState: ${timerPlayState}")
            // ttsStartTime of 0 means no interval is open. Entering Playing closes an open
            // interval into both totals. For example, a start of 1000 and Playing at 4000 add 3000
            // to curReadingTime and ttsReadingTime and reset the clock.
            isTtsPlaying = timerPlayState == PlayState.Playing
            if (isTtsPlaying) {
                if (ttsStartTime > 0L) {
                    curReadingTime += System.currentTimeMillis() - ttsStartTime
                    Logger.d("VisualReaderFragment", "playState: isTtsPlaying curReadingTime=${curReadingTime}")
                    ttsReadingTime += System.currentTimeMillis() - ttsStartTime
                    ttsStartTime = 0L
                }
            } else {
                // Any other state closes an open interval into curReadingTime only, then always
                // restarts the clock, so repeated non-playing states never lose time.
                if (ttsStartTime > 0L) {
                    curReadingTime += System.currentTimeMillis() - ttsStartTime
                }
                ttsStartTime = System.currentTimeMillis()
                Logger.d("VisualReaderFragment", "playState: !isTtsPlaying curReadingTime=${curReadingTime}")
            }
            readerModel.updateReadingState()
        })

        lifecycleScope.launch {
            // The collected values are discarded. Only the collection matters, and it stops below
            // RESUMED and restarts on resume.
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                readerModel.getContentState().collect { }
            }
        }

        (navigator as? DecorableNavigator)?.let { navigator ->
            val nextLocators = ttsViewModel.nextLocator
            // Highlights and position sync run only for a DecorableNavigator; any other navigator
            // gets neither.
            val tokenOwner = viewLifecycleOwner
            tokenOwner.lifecycle.addObserver(FlowObserver(tokenOwner, nextLocators) { locator ->
                handleNavigatorLocator(navigator, pendingLocator, locator, "tts_token")
                pendingLocator = locator
                val d = locator?.let { loc ->
                    Decoration(
                        id = "tts_token",
                        locator = loc,
                        style = Decoration.Style.Highlight(
                            tint = highlightColorForeground,
                            isActive = false,
                        )
                    )
                }
                // A null locator yields an empty list, which clears the "tts_token" group.
                navigator.applyDecorations(listOfNotNull(d), "tts_token")

                if (locator != null) {
                    readerModel.syncManager.sync(locator)
                }
            })

            val spokenLocators = ttsViewModel.lastSpokenLocator
            val utteranceOwner = viewLifecycleOwner
            utteranceOwner.lifecycle.addObserver(FlowObserver(utteranceOwner, spokenLocators) { locator ->
                Logger.d("VisualReaderFragment", "utteranceHighlight:$locator")
                handleNavigatorLocator(
                    navigator,
                    savedLocator,
                    locator,
                    "tts_utterance"
                )
                // savedLocator is updated only after handleNavigatorLocator has seen the old
                // value.
                savedLocator = locator
                if (locator != null) {
                    val d = Decoration(
                        id = "tts_utterance",
                        locator = locator,
                        style = Decoration.Style.Highlight(
                            tint = highlightColorBackground,
                            isActive = false,
                        ),
                        extras = mapOf(
                            "disableClick" to true
                        )
                    )
                    navigator.applyDecorations(listOf(d), "tts_utterance")
                } else {
                    // Applying an empty list removes the utterance highlight when speech has no
                    // locator.
                    navigator.applyDecorations(listOf(), "tts_utterance")
                }
                // The utterance locator is synced only when there is no token locator, so the
                // finer token position wins and each step syncs once.
                if (locator != null && ttsViewModel.nextLocator.value == null) {
                    readerModel.syncManager.sync(locator)
                }
            })
        }
    }
}
