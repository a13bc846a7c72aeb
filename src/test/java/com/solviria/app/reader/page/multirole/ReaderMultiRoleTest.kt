package com.solviria.app.reader.page.multirole

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.tts.MultiRolePanelState
import com.solviria.app.reader.widget.TtsBottomMenu
import java.util.Locale
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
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
        @BeforeClass @JvmStatic fun startBackend() {
            AppOnBackend.start()
            AppOnBackend.server.configs["multiRole"] = mapOf("enable" to true, "maxRoleCount" to 8, "freeTrialCount" to 1)
        }
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun rolesFoundInTheBooksDialogueGetAVoiceEachInASavedPlan() {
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
        for (voice in listOf("English (America)", "English (Scotland)")) {
            tap(config.window.decorView, "Select a voice")
            val selector = awaitAdvancing { (config.supportFragmentManager.findFragmentByTag("MultiRoleConfigVoiceSelectDialog") as? MultiRoleConfigVoiceSelectDialog)?.view }
            tap(selector, voice)
            tap(selector, "Confirm")
        }
        tap(config.window.decorView, "Save")
        awaitAdvancing { config.isFinishing.takeIf { it } }
        // The book's plan binds each role to its voice at the backend, which marks reading up with them.
        val book = AppOnBackend.server.multiRoles.books.getValue("b-dialogue.txt")
        val plan = book.plans.values.single { it["type"] == "CUSTOM" }
        assertEquals(mapOf("Anna" to "en-us", "Ben" to "en-gb-scotland"), (plan["bindings"] as Map<*, *>).mapValues { (it.value as Map<*, *>)["voiceId"] })
    }

    /** Taps [text] under [root] once shown; the app's buttons ignore a second tap within a moment. */
    private fun tap(root: android.view.View, text: String) = awaitAdvancing {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        tapText(root, text).takeIf { it }
    }
}
