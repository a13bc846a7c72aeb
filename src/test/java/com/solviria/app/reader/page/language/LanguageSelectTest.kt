/*
 * Drives the reader's read-aloud voice panel through to the language page under Robolectric, then
 * checks that the language picked there reaches the read-aloud view model. The test registers one
 * system voice, opens a one-line book and finishes the shadow TextToSpeech start-up by hand. It
 * waits for the voice list, then clicks the bar's voice button and the panel's language button.
 * The page's intent is taken from the reader's started-for-result queue and used to build the
 * language page itself. A tap on a row finishes that page with RESULT_OK, and the test hands that
 * result back to the reader with receiveResult.
 */
package com.solviria.app.reader.page.language

import android.app.Activity
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.widget.TtsBottomMenu
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.tapText

/** The reading language, changed from the reader's voice panel: the language page lists the voices' languages (the remote voices' here). */
@RunWith(RobolectricTestRunner::class)
class LanguageSelectTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun theVoicePanelsLanguageButtonOpensTheListAndTheChosenLanguageReachesReadAloud() {
        // Registers one US English system voice with the shadow engine before the reader creates
        // its TextToSpeech.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sys", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val reader = openBook("language.txt", "A short tale.\n".toByteArray())
        reader.pageText()
        // The shadow engine never calls its init listener by itself, so the test reports SUCCESS
        // on the latest instance; awaitOnMain waits until the reader has created one.
        shadowOf(awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        // The read-aloud bar's voice button opens the voice panel, whose language button opens the page.
        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        // The panel is opened only once the voice list is non-empty, and the main looper is moved
        // on a second so the bar's button is past its click throttle.
        awaitOnMain { tts.voiceListState.value.takeIf { it.isNotEmpty() } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        allViews(bar).first { it.id == R.id.ll_voice }.performClick()
        awaitOnMain { allViews(reader.window.decorView).firstOrNull { it.id == com.readify.app.cn.R.id.btnLanguage } }.performClick()
        // The language page is not launched for real; its intent is read from the reader's queue
        // of activities started for a result.
        val started = awaitOnMain { shadowOf(reader).nextStartedActivityForResult }

        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(LanguageSelectActivity::class.java, started.intent)).setup().get()
        // Retried until the "Afrikaans" row is shown and tapped; the tap is what finishes the page
        // with its result.
        awaitOnMain { tapText(page.window.decorView, "Afrikaans").takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(page).resultCode)
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).resultIntent)
        // The chosen row arrives as the bare language locale "af", with no region.
        assertEquals(Locale("af"), awaitOnMain { tts.availableLocales.value })
    }
}
