package com.solviria.app.reader.page.multirole

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.core.model.Result
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.MultiRolePanelState
import com.solviria.app.reader.widget.TtsBottomMenu
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowTextToSpeech
import com.zenvivo.customSynthesize.library.chunk.ChunkAudioCache
import stubs.speech.SpeechServiceStub
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.awaitAdvancing
import testing.shownTexts
import testing.tapText

/** Multi-role dialogue from the open reader's voice list. */
@RunWith(RobolectricTestRunner::class)
class ReaderMultiRoleTest {
    private val deviceLocale = Locale.getDefault()

    @After fun settle() {
        Locale.setDefault(deviceLocale)
        AppOnBackend.settle()
    }

    companion object {
        private val speech = SpeechServiceStub()

        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            System.setProperty("app.services.tts.port", speech.start().toString())
            AppOnBackend.server.configs["multiRole"] = mapOf("enable" to true, "maxRoleCount" to 8, "freeTrialCount" to 1)
        }
        @AfterClass @JvmStatic fun stopBackend() {
            AppOnBackend.stop()
            speech.stop()
            System.clearProperty("app.services.tts.port")
        }
    }

    @Test
    fun rolesFoundInTheBooksDialogueGetAVoiceEachInASavedPlanThatReadingAloudSpeaksWith() {
        ShadowTextToSpeech.addVoice(Voice("en-us-x-sys", Locale.US, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        val app = RuntimeEnvironment.getApplication()
        AppOnBackend.bindMediaService()
        val text = "Chapter 1\nAnna said, \"Hello there.\"\nBen said, \"Hi, Anna.\"\n"
        // The book's text as the backend holds it for the book.
        AppOnBackend.server.multiRoles.bookTexts["b-dialogue.txt"] = text
        val reader = openBook("dialogue.txt", text.toByteArray())
        reader.pageText()
        shadowOf(awaitOnMain { ShadowTextToSpeech.getLastTextToSpeechInstance() }).onInitListener.onInit(TextToSpeech.SUCCESS)
        val tts = ViewModelProvider(reader)[ReaderViewModel::class.java].ttsViewModel!!

        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        allViews(bar).first { it.id == R.id.ll_voice }.performClick()
        val list = awaitAdvancing { allViews(reader.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == com.readify.app.cn.R.id.rvVoices } }
        // The multi-role entry's start finds the book's roles.
        awaitAdvancing { tapText(list, "Start").takeIf { it } }
        awaitAdvancing { tts.multiRolePanelState.value as? MultiRolePanelState.Ready }
        awaitAdvancing { tapText(list, "+ Add").takeIf { it } }
        val started = awaitAdvancing { shadowOf(reader).nextStartedActivityForResult?.takeIf { it.intent.component?.className == MultiRoleDialogueConfigActivity::class.java.name } }
        // The device's language is English (any region), so the selector offers every English voice.
        Locale.setDefault(Locale.ENGLISH)
        val config = AppOnBackend.closedAfterTest(Robolectric.buildActivity(MultiRoleDialogueConfigActivity::class.java, started.intent)).setup().get()
        awaitAdvancing { shownTexts(config.window.decorView).takeIf { it.containsAll(listOf("Anna", "Ben")) } }
        // Each role gets a voice in the voice selector, then the plan is saved.
        for ((i, voice) in listOf("English (America)", "English (Scotland)").withIndex()) {
            tap(config.window.decorView, "Select a voice")
            val selector = awaitAdvancing { (config.supportFragmentManager.findFragmentByTag("MultiRoleConfigVoiceSelectDialog") as? MultiRoleConfigVoiceSelectDialog)?.view }
            tap(selector, voice)
            tap(selector, "Confirm")
            // The role's row names its voice before the next role's is chosen.
            awaitAdvancing { shownTexts(config.window.decorView).count { it == "Select a voice" }.takeIf { it == 1 - i } }
        }
        tap(config.window.decorView, "Save")
        awaitAdvancing { config.isFinishing.takeIf { it } }
        // The book's plan binds each role to its voice at the backend, which marks reading up with them.
        val book = AppOnBackend.server.multiRoles.books.getValue("b-dialogue.txt")
        val plan = book.plans.values.single { it["type"] == "CUSTOM" }
        assertEquals(mapOf("Anna" to "en-us", "Ben" to "en-gb-scotland"), (plan["bindings"] as Map<*, *>).mapValues { (it.value as Map<*, *>)["voiceId"] })

        // Back in the reader the saved plan is chosen, and reading aloud (the speech service, on
        // the device's network, its audio under the app's files) speaks each role's line in its voice.
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(config).resultIntent)
        val chosen = awaitAdvancing { tts.multiRolePlan.value }
        // Reading aloud marks the text up with the plan kept for the book, which is kept once the backend
        // has the choice (until then it is the roles list the config page opened with, which binds no voices).
        val plans = com.solviria.app.reader.Reader.multiRoleRepositoryProvider!!()!!
        awaitAdvancing { (runBlocking { plans.fetchVoicePlans("b-dialogue.txt") } as? Result.Success)?.data?.selected?.takeIf { it.selectedId == chosen.planId } }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        })
        ChunkAudioCache.getInstance().init(app)
        tap { allViews(bar).first { it.id == R.id.iv_play_pause }.performClick() }
        awaitOnMain { speech.spoken.takeIf { ("en-gb-scotland" to "\"Hi, Anna.") in it } }
        assertTrue(("en-us" to "\"Hello there.") in speech.spoken)
        tts.stopTts(clearSavedTtsProgress = false, keepCompletedState = false)
        // The stopped speech session's consumer leaves after its 1 s poll.
        AppOnBackend.pollOnMain(1_100) { null }
    }

    /** Taps [text] under [root] once shown; the app's buttons ignore a second tap within a moment. */
    private fun tap(root: android.view.View, text: String) = tap { tapText(root, text) }

    private fun tap(click: () -> Boolean) = awaitAdvancing {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        click().takeIf { it }
    }
}
