package com.solviria.app.reader.page

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.widget.TtsBottomMenu
import android.os.Looper
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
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

/** Read aloud from the open reader's own read-aloud bar, with the device's system voice. */
@RunWith(RobolectricTestRunner::class)
class ReaderListenTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /** The device engine: it says each sentence until the test lets it finish. */
    private val saying = mutableListOf<String>()
    private lateinit var finishes: () -> Unit

    private fun startEngine(voicePanel: TextToSpeech): TextToSpeech {
        val engine = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== voicePanel } }
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val app = AppOnBackend.awaitStepOnMain { shadowOf(engine).utteranceProgressListener }
        var current: String? = null
        engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(id: String) { current = id; app.onStart(id) }
            override fun onDone(id: String) = Unit
            @Deprecated("") override fun onError(id: String) = app.onError(id)
        })
        finishes = { current?.let(app::onDone) }
        return engine
    }

    @Test
    fun theBarsPlayButtonReadsThePageAloudAndItsControlsPauseResumeAndSkip() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sys", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val app = RuntimeEnvironment.getApplication()
        AppOnBackend.bindMediaService()
        val text = (1..40).joinToString("\n") { "Line $it starts here. Line $it ends there." }
        val reader = openBook("listen.txt", text.toByteArray())
        val firstPage = reader.pageText()
        val voicePanel = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(voicePanel).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        awaitOnMain { tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().takeIf { it.isNotEmpty() } }
        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        // The bar's buttons, and read aloud on the wall clock, ignore a second tap within a moment.
        fun tap(id: Int) {
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            allViews(bar).first { it.id == id }.performClick()
        }

        tap(R.id.iv_play_pause)
        val engine = startEngine(voicePanel)
        fun spoken() = shadowOf(engine).spokenTextList.map { it.substringAfterLast('\n').trim() }
        // The first sentence of the page comes first, then the next once the engine has said it.
        assertEquals("Line 1 starts here.", awaitOnMain { spoken().firstOrNull() })
        finishes()
        awaitOnMain { spoken().takeIf { it.size == 2 } }

        tap(R.id.iv_play_pause)
        awaitOnMain { shadowOf(engine).isStopped.takeIf { it } }
        // Resumed on the sentence it paused in, then on to the next and back.
        for ((button, count) in listOf(R.id.iv_play_pause to 3, R.id.iv_tts_next to 4, R.id.iv_tts_previous to 5)) {
            tap(button)
            awaitOnMain { spoken().takeIf { it.size == count } }
        }
        val said = spoken()
        assertEquals(listOf("Line 1 starts here.", "Line 1 ends there.", "Line 1 ends there.", "Line 2 starts here.", "Line 1 ends there."), said)

        // Reading stops with the test (the app's media session outlives the reader).
        tap(R.id.iv_play_pause)
        awaitOnMain { tts.isPlaying().takeIf { !it } }
        tts.stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
        AppOnBackend.pollOnMain(500) { null }
    }
}
