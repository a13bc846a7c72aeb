/*
 * Opens home, then opens a twenty-line txt in the reader and starts read-aloud from the reader's
 * TtsBottomMenu. It then checks that home's AudioControlBar shows the file name and "Pause", that
 * Pause stops the engine and shows "Play", and that Play restarts playback. Stopping TTS must hide
 * the bar. Two TextToSpeech instances appear: the first, initialised by hand, fills the voice
 * list, and the speaking engine is told apart from it by identity.
 */
package com.solviria.app.page.home

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.app.widget.AudioControlBar
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.holdSentences
import testing.shownTexts
import testing.tapText

/** Home's read-aloud bar follows the book the reader reads aloud, and its play/pause acts on it. */
@RunWith(RobolectricTestRunner::class)
class HomeListenBarTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    @Test
    fun theBarShowsTheBookReadAloudAndPausesAndResumesIt() {
        // One installed voice, so the reader's voice list can become non-empty.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sys", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val app = RuntimeEnvironment.getApplication()
        // The media service is bound before home opens.
        AppOnBackend.bindMediaService()
        val home = HomePage.open()
        // The reader, opened from the shelf, reads aloud from its own bar's play button.
        val reader = openBook("Quay Street.txt", (1..20).joinToString("\n") { "Line $it is read." }.toByteArray())
        val voicePanel = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        // Reports a successful init to the first TextToSpeech, after which its voice list is
        // awaited.
        shadowOf(voicePanel).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        awaitOnMain { tts.voiceListState.value.takeIf { it.isNotEmpty() } }
        // Lets a second of main-thread time pass before play is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // The play/pause button is found by id inside the reader's TtsBottomMenu once that menu is
        // shown.
        allViews(awaitOnMain { allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().firstOrNull() })
            .first { it.id == com.solviria.app.reader.R.id.iv_play_pause }.performClick()
        // !== skips the voice-list instance and waits for a new engine.
        val engine = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== voicePanel } }
        holdSentences(engine) // the engine says its first sentence until the test ends
        awaitOnMain { shadowOf(engine).spokenTextList.takeIf { it.isNotEmpty() } }

        val bar = allViews(home.window.decorView).filterIsInstance<AudioControlBar>().single()
        awaitOnMain { shownTexts(bar).takeIf { "Quay Street.txt" in it && "Pause" in it } }
        assertTrue(tapText(bar, "Pause"))
        // After Pause, the engine must be stopped and the bar must show "Play".
        awaitOnMain { shadowOf(engine).isStopped.takeIf { it && "Play" in shownTexts(bar) } }
        assertTrue(tapText(bar, "Play"))
        awaitOnMain { tts.isPlaying().takeIf { it } }

        // Stops read-aloud directly; the bar is then expected to leave the visible state.
        tts.stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
        awaitOnMain { bar.takeIf { it.visibility != View.VISIBLE } }
    }
}
