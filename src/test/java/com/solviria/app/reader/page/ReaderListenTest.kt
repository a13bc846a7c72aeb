/*
 * Drives read-aloud in the open reader through its bottom bar and menus. TextToSpeech engines, a
 * remote speech stub and the media service are all faked in Robolectric. Each test first opens a
 * book with openListening. That captures the voice panel's TextToSpeech and the TtsViewModel, and
 * waits for a local voice. Play is then tapped, and startEngine picks up the second TextToSpeech,
 * the one that speaks, and arms `finishes` to let its current sentence end. Sentences are read
 * back from the shadow engine's spoken list, with text before the last newline dropped. Every test
 * ends by stopping the reading in settle.
 */
package com.solviria.app.reader.page

import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.reader.R
import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.tts.MediaService
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TextColumn
import com.solviria.app.reader.page.ReaderOpenTest.Companion.nativeNavigator
import android.os.Looper
import com.solviria.app.core.R as CoreR
import com.solviria.app.core.timer.TimerServiceProvider
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.TimerDialog
import com.solviria.app.reader.page.bean.ReadingMode
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import avatar.AvatarState
import com.solviria.app.reader.Reader
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.speech.SpeechServiceStub
import android.os.Bundle
import android.view.View
import org.robolectric.util.ReflectionHelpers
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.holdSentences
import testing.touchCentre

/** Read aloud from the open reader's own read-aloud bar, with the device's system voice. */
@RunWith(RobolectricTestRunner::class)
class ReaderListenTest {
    /** Reading stops with the test, whatever its outcome (the app's media session outlives the reader). */
    @After fun settle() {
        // tts is set only once openListening gets that far, so a test that failed earlier skips
        // stopReading.
        if (::tts.isInitialized) stopReading()
        AppOnBackend.settle()
    }

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /** The device engine: it says each sentence until the test lets it finish. */
    private lateinit var finishes: () -> Unit

    private fun startEngine(voicePanel: TextToSpeech): TextToSpeech {
        // The speaking engine is the newest TextToSpeech that is not the voice panel's;
        // awaitOnMain waits until play has created it.
        val engine = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== voicePanel } }
        // holdSentences keeps each sentence unfinished until `finishes` is called, which lets a
        // test step through sentences one at a time.
        finishes = holdSentences(engine)
        return engine
    }

    /**
     * Forty lines of two sentences each, 80 sentences in all, with each line's number in both of
     * its sentences. The page-turn test relies on the text running past the first page.
     */
    private val text = (1..40).joinToString("\n") { "Line $it starts here. Line $it ends there." }
    private lateinit var reader: ReaderActivity
    private lateinit var tts: com.solviria.app.reader.tts.TtsViewModel
    private lateinit var voicePanel: TextToSpeech
    private lateinit var bar: TtsBottomMenu
    private lateinit var service: MediaService

    /** The book [name] open in the reader, its read-aloud voices listed (the system's US voice). */
    private fun openListening(name: String, bytes: ByteArray = text.toByteArray()) {
        // Gives the shadow TextToSpeech a US voice, so the voice list later holds a
        // LocalVoiceItem.
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sys", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        service = AppOnBackend.bindMediaService()
        // Taken before opening, so the wait below picks the instance this reader creates and not
        // one left by an earlier test.
        val before = ShadowTextToSpeech.getLastTextToSpeechInstance() // an earlier test's
        reader = openBook(name, bytes)
        if (!name.endsWith(".pdf")) reader.pageText()
        voicePanel = awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance()?.takeIf { it !== before } }
        // Fires the voice panel's init callback with SUCCESS directly.
        shadowOf(voicePanel).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The `!!` fails the test if the reader's view model has no read-aloud model.
        tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!
        awaitOnMain { tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().takeIf { it.isNotEmpty() } }
        // The first TtsBottomMenu in the window is the bar that tap() works.
        bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
    }

    /** [name] open and read aloud from the bar's play button: the device engine that says it. */
    private fun readAloud(name: String, bytes: ByteArray = text.toByteArray()): TextToSpeech {
        openListening(name, bytes)
        tap(R.id.iv_play_pause)
        return startEngine(voicePanel)
    }

    /** Taps the bar's button [id] (the bar's buttons, and read aloud on the wall clock, ignore a second tap within a moment). */
    private fun tap(id: Int) {
        // The sleep moves the wall clock, and idleFor moves the main looper's clock. Both have to
        // pass, or the tap may be dropped as a repeat.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        allViews(bar).first { it.id == id }.performClick()
    }

    private fun stopReading() {
        // Stops without clearing the saved read-aloud progress.
        tts.stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
        AppOnBackend.pollOnMain(500) { null }
    }

    @Test
    fun aScannedPdfPageIsReadAloudByItsOcrText() {
        // A PDF holding the text only as a scanned page, so the engine can say it only through
        // OCR.
        val pdf = org.readium.r2.streamer.parser.pdf.ocr.TestPdfs.scannedPdf(java.io.File(org.robolectric.RuntimeEnvironment.getApplication().cacheDir, "scan.pdf"), "HELLO WORLD.")
        val engine = readAloud("scan.pdf", pdf.readBytes())
        // Only the first spoken entry counts, with text up to its last newline dropped and spaces
        // trimmed.
        assertEquals("HELLO WORLD.", awaitOnMain { shadowOf(engine).spokenTextList.firstOrNull()?.substringAfterLast('\n')?.trim() })
    }

    @Test
    fun theBarsPlayButtonReadsThePageAloudAndItsControlsPauseResumeAndSkip() {
        val engine = readAloud("listen.txt")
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

        tap(R.id.iv_play_pause)
        // A last tap on the same button pauses, and the wait is for isPlaying to turn false.
        awaitOnMain { tts.isPlaying().takeIf { !it } }
    }

    @Test
    fun thePageTurnsToTheSpokenSentenceWhichIsHighlighted() {
        openListening("follow.txt")
        val firstPage = reader.pageText()
        val sentences = text.lines().flatMap { listOf(it.substringBefore(". ") + ".", it.substringAfter(". ")) }
        // The first sentence wholly past the first page (the one before may start on it).
        val next = sentences[sentences.indexOfFirst { it !in firstPage } + 1]
        tap(R.id.iv_play_pause)
        val engine = startEngine(voicePanel)
        fun lastSpoken() = shadowOf(engine).spokenTextList.lastOrNull()?.substringAfterLast('\n')?.trim()
        // Lets the engine finish one sentence per pass. Each pass waits for a new spoken entry,
        // until the latest entry is `next`.
        while (awaitOnMain { lastSpoken() } != next) {
            val count = shadowOf(engine).spokenTextList.size
            finishes()
            awaitOnMain { shadowOf(engine).spokenTextList.takeIf { it.size > count } }
        }
        awaitOnMain { reader.pageText().takeIf { next in it } }
        val highlighted = awaitOnMain {
            // The highlighted text is the characters of every text column on the current page that
            // is marked as the sentence being spoken.
            reader.nativeNavigator().readView!!.curPage.textPage!!.lines.flatMap { it.columns }
                .filterIsInstance<TextColumn>().filter { it.isTtsUtterance }.joinToString("") { it.charData }.takeIf { it.isNotEmpty() }
        }
        assertEquals(next, highlighted.trim())
    }

    @Test
    fun aSpeedPresetOfTheReadersSpeedPanelSetsTheSystemVoicesRate() {
        val engine = readAloud("speed.txt")
        awaitOnMain { shadowOf(engine).spokenTextList.firstOrNull() }
        // The rate is read by reflection from the engine's parameter bundle, as a percentage: 120
        // stands for 1.2 times normal speed.
        fun rate() = ReflectionHelpers.getField<Bundle>(engine, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE)
        // A preset other than the speed kept from before.
        val (preset, percent) = listOf(R.id.tv_speed_1_2 to 120, R.id.tv_speed_2_0 to 200).first { it.second != rate() }
        tap(R.id.ll_speed)
        awaitOnMain { reader.window.decorView.findViewById<View>(preset) }.performClick()
        // Once kept, the speed is the engine's from the next sentence on.
        awaitOnMain { (tts.createPreferencesViewModel().editor.value.preferences as AndroidTtsPreferences).speed?.takeIf { Math.round(it * 100).toInt() == percent } }
        // Finishing the current sentence starts the next one, which carries the new rate.
        finishes()
        assertEquals(percent, awaitOnMain { rate().takeIf { it == percent } })
    }

    @Test
    fun withARemoteVoiceTheBarReadsThroughTheSpeechServiceAndPausesAndResumes() {
        val speech = SpeechServiceStub()
        // The speech stub's port reaches the app through a system property, which the finally
        // block clears.
        System.setProperty("app.services.tts.port", speech.start().toString())
        // The current values are kept so the finally block can put them back for later tests.
        val (chunked, exoPlayer) = Reader.getStatus() to Reader.isEnabledFlag()
        try {
            openListening("remote.txt")
            // The server's config has remote voices read in chunks, played by ExoPlayer.
            Reader.setStatus(1)
            Reader.setEnabledFlag(true)
            // Gives the active network an internet capability before waiting for a remote voice in
            // the list.
            val connectivity = reader.getSystemService(ConnectivityManager::class.java)!!
            val internet = ShadowNetworkCapabilities.newInstance()
            shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
            val remote = awaitOnMain { tts.voiceListState.value.filterIsInstance<VoiceItem.RemoteVoiceItem>().firstOrNull() }
            tts.onSelectSingleVoice(remote)

            tap(R.id.iv_play_pause)
            // At least one synthesis request reached the speech stub.
            awaitOnMain { speech.synthesisRequests.get().takeIf { it > 0 } }
            // Play, pause and play again are checked through the avatar state, since the system
            // engine is not the one speaking.
            awaitOnMain { tts.avatarStateFlow.value.takeIf { it == AvatarState.Playing } }
            tap(R.id.iv_play_pause)
            awaitOnMain { tts.avatarStateFlow.value.takeIf { it == AvatarState.Paused } }
            tap(R.id.iv_play_pause)
            awaitOnMain { tts.avatarStateFlow.value.takeIf { it == AvatarState.Playing } }
            // The system voice said nothing.
            assertTrue(ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).spokenTextList.isEmpty() })
            } finally {
            // The system voice is the kept choice again, for later readers.
            tts.voiceListState.value.filterIsInstance<VoiceItem.LocalVoiceItem>().firstOrNull()?.let(tts::onSelectSingleVoice)
            // Restores both settings as they were before the test.
            Reader.setStatus(chunked)
            Reader.setEnabledFlag(exoPlayer)
            speech.stop()
            System.clearProperty("app.services.tts.port")
        }
    }

    @Test
    fun aSleepTimerSetFromTheMoreMenuStopsReadingAloudWhenItEnds() {
        val engine = readAloud("timer.txt")
        awaitOnMain { shadowOf(engine).spokenTextList.firstOrNull() }
        // The reader page is found by the tag "reader_fragment"; the menu and dialog below are
        // looked up in its child fragment manager.
        val page = reader.supportFragmentManager.findFragmentByTag("reader_fragment")!!
        // touchCentre sends a touch to the middle of the view.
        touchCentre(page.requireView().findViewById(R.id.iv_more))
        touchCentre(awaitOnMain { page.childFragmentManager.findFragmentByTag("reader_more_menu") as? ReaderMoreMenuDialog }
            .requireView().findViewById(R.id.menu_timer))
        touchCentre(awaitOnMain { page.childFragmentManager.findFragmentByTag("timer_dialog") as? TimerDialog }
            .requireView().findViewById(CoreR.id.llTimer10))
        // The timer counts as running once the ten-minute option is chosen.
        awaitOnMain { tts.timerManager.timerUiState.value.takeIf { it.isTimerRunning } }
        // The ten minutes are up (the timer's service is told so).
        TimerServiceProvider.getTimerService().start(1, "tts_timer", "TTS_STOP")
        // When the timer ends, the engine stops and the avatar shows Paused.
        awaitOnMain { shadowOf(engine).isStopped.takeIf { it } }
        awaitOnMain { tts.avatarStateFlow.value.takeIf { it == AvatarState.Paused } }
    }

    @Test
    fun thePagesListenButtonStartsListeningAndTheMoreMenuOffersTheTimer() {
        openListening("button.txt")
        val page = reader.supportFragmentManager.findFragmentByTag("reader_fragment")!!
        val model = ViewModelProvider(reader)[ReaderViewModel::class.java]
        // The book's kept mode (reading, on a first open) is restored before the button offers listening.
        awaitOnMain { model.readingMode.value.takeIf { it == ReadingMode.READ } }
        // Waits until the page's action button is shown before clicking it.
        awaitOnMain { page.requireView().findViewById<View>(com.readify.app.cn.R.id.action_button).takeIf { it.isShown } }.performClick()
        awaitOnMain { model.readingMode.value.takeIf { it == ReadingMode.LISTEN } }
        // Picks up the speaking engine and arms `finishes`, without tapping the bar.
        startEngine(voicePanel)
        page.requireView().findViewById<View>(R.id.iv_more).performClick()
        val menu = awaitOnMain { page.childFragmentManager.findFragmentByTag("reader_more_menu") as? ReaderMoreMenuDialog }
        // The timer entry is enabled while listening.
        assertTrue(awaitOnMain { menu.view?.findViewById<View>(R.id.menu_timer) }.isEnabled)
        // Back to reading, the mode later books open in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Clicks the same action button again, after the second of looper time above.
        page.requireView().findViewById<View>(com.readify.app.cn.R.id.action_button).performClick()
        awaitOnMain { model.readingMode.value.takeIf { it == ReadingMode.READ } }
    }

    @Test
    fun theMediaSessionShowsTheBookAndChapterReadAloud() {
        readAloud("session.txt")
        // Binding the media service with an empty Intent gives its Binder. awaitOnMain waits until
        // the session flow holds a session.
        val session = awaitOnMain { (service.onBind(Intent()) as MediaService.Binder).sessionFlow().value }
        val player = session.mediaSession.player
        // Waits until the session's player is set to play.
        awaitOnMain { player.playWhenReady.takeIf { it } }
        // The book's title, and the chapter read.
        assertEquals("session.txt", player.mediaMetadata.albumTitle?.toString())
        assertEquals("1", player.mediaMetadata.title?.toString()) // the TXT book's one chapter
    }
}
