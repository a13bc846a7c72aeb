/*
 * Drives the reader's read-aloud voice list end to end under Robolectric, against a backend that
 * is started once for the whole class and shared by its tests. Two device voices are registered
 * with the shadow speech engine, a book is opened, and then the bar's voice button, the language
 * page and the voice rows are tapped as a user would. Each step waits on state it can observe: the
 * view model's voice list, the demos the server has served, the voice saved for the book, and the
 * text the engine speaks. No step sleeps.
 */
package com.solviria.app.reader.widget.voice

import android.app.Activity
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.language.LanguageSelectActivity
import com.solviria.app.reader.widget.TtsBottomMenu
import java.util.Locale
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.awaitAdvancing
import testing.tapText
import testing.touchCentre

/** The voice list from the open reader's read-aloud bar. */
@RunWith(RobolectricTestRunner::class)
class ReaderVoicesTest {
    /**
     * Runs after every test. The backend started in the companion stays up until the class is
     * done.
     */
    @After fun settle() = AppOnBackend.settle()

    companion object {
        // JUnit 4 needs class-level hooks to be static, which @JvmStatic provides on the
        // companion.
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp") // the whole panel on a phone's screen
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured in its size
    fun theBarsVoiceListFiltersByLanguagePreviewsAVoiceAndTheChosenOneIsKeptAndReadWith() {
        // Both voices are added to the shadow engine before the reader creates its own engine.
        // Their names are later matched literally, both as row text and as voice ids.
        for ((name, locale) in listOf("en-us-x-sys" to Locale.US, "fr-fr-x-sys" to Locale.FRANCE)) {
            ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        val app = RuntimeEnvironment.getApplication()
        AppOnBackend.bindMediaService()
        // The book is later looked up by the id "b-voices.txt".
        val reader = openBook("voices.txt", "Chapter 1\nOne is here. Two is there.\n".toByteArray())
        reader.pageText()
        // This first engine instance is kept as voicePanel. Identity comparison with it later
        // tells it apart from the engine that playback creates.
        val voicePanel = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        // The shadow engine's init callback is fired by hand with SUCCESS.
        shadowOf(voicePanel).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The !! fails the test if the reader has no TTS view model by this point.
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        // Waits until at least one device voice is listed, so the list has content before its
        // button is pressed.
        awaitOnMain { tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().takeIf { it.isNotEmpty() } }

        // The bar's voice button opens the voice list.
        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        // The voice list does not appear inside the bar, so the lookup after the click searches
        // the whole window.
        allViews(bar).first { it.id == R.id.ll_voice }.performClick()
        val list = awaitAdvancing { allViews(reader.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == com.readify.app.cn.R.id.rvVoices } }

        // Its language button opens the language page, whose French row filters the list.
        touchCentre(allViews(reader.window.decorView).first { it.id == com.readify.app.cn.R.id.btnLanguage })
        // Robolectric records the launch but does not start the page, so the test polls for the
        // result request aimed at LanguageSelectActivity.
        val started = awaitAdvancing { shadowOf(reader).nextStartedActivityForResult?.takeIf { it.intent.component?.className == LanguageSelectActivity::class.java.name } }
        // The language page is built by hand from the captured intent. closedAfterTest ties its
        // teardown to the end of the test.
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(LanguageSelectActivity::class.java, started.intent)).setup().get()
        val languages = allViews(page.window.decorView).filterIsInstance<RecyclerView>().first()
        // tapText reports whether it hit the row. On a miss the lambda scrolls the list 400 px and
        // returns null, so awaitAdvancing tries again. The row is found by French's own name for
        // itself.
        awaitAdvancing { tapText(languages, Locale.FRENCH.getDisplayName(Locale.FRENCH)).takeIf { it } ?: null.also { languages.scrollBy(0, 400) } }
        // The page's result is handed back to the reader by hand, as finishing the page would do.
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(page).resultIntent)
        // (Once the server's list has replaced the one an earlier reader kept.)
        val french = awaitAdvancing {
            // The wait ends only when every item is French and at least one has a preview URL from
            // this test's server.
            tts.voiceListState.value.filterIsInstance<VoiceItem.BaseVoiceItem>().takeIf { l ->
                l.isNotEmpty() && l.all { it.locale.language == "fr" } && l.any { it.remotePreviewUrl?.startsWith(AppOnBackend.server.baseUrl) == true }
            }
        }
        // A voice of the speech service plays its demo; the device's French voice is then chosen,
        // kept for the book and read with.
        val remote = french.first { it is VoiceItem.RemoteVoiceItem }
        // Tapping a speech-service voice should make the server serve that voice's demo. The next
        // line checks this by the voice's id.
        tapRow(list, remote.voiceName)
        awaitOnMain { AppOnBackend.server.voices.demosServed.takeIf { remote.voiceId in it } }
        // The device's French voice is chosen next. The lines that follow wait for it to become
        // selectedVoice and to be saved for the book.
        tapRow(list, "fr-fr-x-sys")
        val chosen = awaitOnMain { (tts.selectedVoice.value as? VoiceItem.BaseVoiceItem)?.takeIf { it.voiceId == "fr-fr-x-sys" } }
        // The voice preference is keyed by the book's local file path, not by its id.
        val book = AppOnBackend.container().bookRepository.getBookById("b-voices.txt")!!.localFilePath!!
        // getBookVoice suspends, so it runs under runBlocking inside the poll. takeIf keeps
        // retrying until the saved value matches the chosen id.
        assertEquals("fr-fr-x-sys", awaitOnMain { runBlocking { ReaderPreference.getBookVoice(book) }.takeIf { it == chosen.voiceId } })
        // A device voice reads through the device's engine (a speech service voice would not).
        allViews(bar).first { it.id == R.id.iv_play_pause }.performClick()
        // Playback creates a second engine. The !== check skips the instance that the voice list
        // created.
        val engine = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== voicePanel } }
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Only the text after the last newline is compared. For example, a spoken "Heading\nOne is
        // here. " compares as "One is here.".
        assertEquals("One is here.", awaitOnMain { shadowOf(engine).spokenTextList.firstOrNull() }.substringAfterLast('\n').trim())
        assertEquals("fr-fr-x-sys", engine.voice?.name)
        // Reading is stopped before the test ends, without clearing saved progress.
        tts.stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
    }

    /** Taps the voice card named [name] once the list shows it. */
    private fun tapRow(list: RecyclerView, name: String) =
        awaitAdvancing { tapText(list, name).takeIf { it } ?: null.also { list.scrollBy(0, 300) } }
}
