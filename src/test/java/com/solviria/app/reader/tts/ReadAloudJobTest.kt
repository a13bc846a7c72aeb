package com.solviria.app.reader.tts

import android.net.Uri
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import java.io.File
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.streamer.parser.pdf.ocr.TestPdfs
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import reader.session.BaseReaderInit
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.pollOnMain

/**
 * Read aloud and the voice list as the reader runs them: the reader's view model opens the book the
 * way the library hands it over (file uri and open config), and the calls of the read-aloud bar and
 * the reader's voice and speed panels drive its read-aloud view model. (The reader page itself is
 * still being joined.)
 */
@RunWith(RobolectricTestRunner::class)
class ReadAloudJobTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private lateinit var panelTts: TextToSpeech
    private val readers = mutableListOf<ReaderViewModel>()

    /** The reader's view models stop with the test (the reader page's closing clears them). */
    @After fun closeReaders() {
        readers.onEach { it.viewModelScope.cancel() }.clear()
        AppOnBackend.settle()
    }

    /** [value] once there, waiting up to 2 min (OCR of a page runs on this loaded machine). */
    private fun <T> awaitLong(value: () -> T?): T = pollOnMain(120_000, value) ?: throw AssertionError("timed out")

    private fun spoken(): List<String> = ShadowTextToSpeech.getLastTextToSpeechInstance()?.let { shadowOf(it).spokenTextList }.orEmpty()

    /** The reader's view model on a two-page PDF, with the device's English and French system voices ready. */
    private fun openBook(): ReaderViewModel {
        for ((name, locale) in listOf("en-us-x-sys" to Locale.US, "fr-fr-x-sys" to Locale.FRANCE)) {
            ShadowTextToSpeech.addVoice(Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        val app = RuntimeEnvironment.getApplication()
        AppOnBackend.bindMediaService()
        val file = TestPdfs.textPdf(File(RuntimeEnvironment.getApplication().filesDir, "book.pdf"), "One is here. Two is there.", "Three ends it.")
        val reader = Reader.createViewModelFactory().create(ReaderViewModel::class.java).also(readers::add)
        reader.setOpenConfig(OpenConfig(bookId = "b1", bookFilePath = file.path))
        val opened = reader.viewModelScope.async { reader.loadReaderInitData(Uri.fromFile(file)) }
        awaitOnMain { opened.takeIf { it.isCompleted } }
        val tts = reader.ttsViewModel!!
        panelTts = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }
        shadowOf(panelTts).onInitListener.onInit(TextToSpeech.SUCCESS)
        awaitOnMain { tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().takeIf { it.isNotEmpty() } }
        return reader
    }

    @Test
    fun readsThePageAloudWithTheSystemVoiceAndTheBarsControls() {
        val reader = openBook()
        val tts = reader.ttsViewModel!!
        val system = tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().first { it.locale == Locale.US }
        tts.onSelectSingleVoice(system)

        val publication = (reader.publicationOrEmpty as BaseReaderInit).publication
        tts.requestPlayback(TtsViewModel.PlaybackStart.ResumeOrStart(publication.locatorFromLink(publication.readingOrder.first())!!))
        // The page's text is made ready (OCR where a page has no text layer), then the read-aloud
        // engine's own TextToSpeech starts.
        val engine = awaitLong { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== panelTts } }
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        val first = awaitLong { spoken().takeIf { it.size >= 2 } }.take(2).map { it.trim() }
        assertEquals(listOf("One is here.", "Two is there."), first)
        // The spoken sentence is the highlighted one.
        assertTrue(tts.lastSpokenLocator.value?.text?.highlight?.trim() in spoken().map { it.trim() })

        tts.pause()
        awaitOnMain { tts.avatarStateFlow.value.takeIf { it == avatar.AvatarState.Paused } }

        // The speed panel's 1.5x preset reaches the read-aloud settings.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val panel = TtsSpeedPopupWindow(host, reader, host.lifecycle, host.window.decorView as ViewGroup)
        panel.showAbove(host.window.decorView)
        host.window.decorView.findViewById<android.view.View>(R.id.tv_speed_1_5).performClick()
        val speed = awaitOnMain { (tts.createPreferencesViewModel().editor.value.preferences as AndroidTtsPreferences).speed?.takeIf { it == 1.5 } }
        assertEquals(1.5, speed, 0.0)
    }

    @Test
    fun theVoiceListFiltersByLanguageAndAChosenVoiceIsUsed() {
        val reader = openBook()
        val tts = reader.ttsViewModel!!
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val launcher = host.activityResultRegistry.register("voices", ActivityResultContracts.StartActivityForResult()) {}
        val decor = host.window.decorView as ViewGroup
        VoiceSelectPopupWindow(host, reader, host.lifecycle, decor, launcher, launcher).apply {
            showAbove(decor)
            // The language page answers French.
            onActivityResult(Locale.FRENCH)
        }
        val french = awaitOnMain {
            tts.voiceListState.value.filterIsInstance<VoiceItem.BaseVoiceItem>().takeIf { l -> l.isNotEmpty() && l.all { it.locale.language == "fr" } }
        }
        val list = decor.findViewById<RecyclerView>(com.readify.app.cn.R.id.rvVoices)
        val card = awaitOnMain {
            (0 until list.childCount).map(list::getChildAt)
                .firstOrNull { it.findViewById<TextView?>(R.id.tv_name)?.text == french.first().voiceName }
        }
        card.performClick()
        assertEquals(french.first(), awaitOnMain { tts.selectedVoice.value?.takeIf { it == french.first() } })
    }
}
