/*
 * Robolectric tests that clone a voice against a test backend, which is started once for the class
 * and settled after each test. One test goes from an opened book's read-aloud bar to the voice
 * list and the upload method picker, then into the clone flow activity. It feeds that flow a
 * sample file as the picker result, names and saves the voice, and then checks that the voice list
 * shows it. After two more clones are made on the backend, it checks that adding a voice brings up
 * the limit dialog. The other test starts the flow straight from the service and rotates the
 * naming page before saving.
 */
package com.solviria.app.reader.widget.voice

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.service.ServiceLocator
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowActivity
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType
import java.io.File
import org.robolectric.Robolectric
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.CloneMembers
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.awaitAdvancing
import testing.tapText
import valnetro.ValneTroService
import com.solviria.feature.valnetro.impl.R as ValneTroR

/** Cloning a voice from the voice list of the open reader's read-aloud bar. */
@RunWith(RobolectricTestRunner::class)
class ReaderCloneVoiceTest {
    /**
     * Runs after every test so that backend work left over from one test does not leak into the
     * next.
     */
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun anUploadedSampleBecomesANamedVoiceInMyVoicesAndTheLimitDialogShowsOnceTheQuotaIsUsed() {
        // A one-chapter plain-text book is enough to reach the reader with its read-aloud bar.
        val reader = openBook("clone.txt", "Chapter 1\nOne is here.\n".toByteArray())
        reader.pageText()
        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        allViews(bar).first { it.id == R.id.ll_voice }.performClick()
        // Each awaitAdvancing lambda yields null until its condition holds, so the call waits
        // until the voice list's RecyclerView is on screen.
        val list = awaitAdvancing { allViews(reader.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == com.readify.app.cn.R.id.rvVoices } }
        // A member whose plan holds cloning, with no voices of their own yet.
        val token = CloneMembers.signIn("member-clone")

        // The clone card opens the method picker; uploading opens the clone flow's file picker.
        val card = RuntimeEnvironment.getApplication().getString(com.solviria.app.resource.R.string.str_reader_voice_select_dialog__clone_any_voice)
        // tapText gives a Boolean; takeIf turns false into null, so the wait repeats until the
        // clone card text could be tapped.
        awaitAdvancing { tapText(list, card).takeIf { it } }
        val picker = awaitAdvancing { (reader.supportFragmentManager.findFragmentByTag("dialog_id_clone_method_select") as? DialogFragment)?.view }
        picker.findViewById<View>(ValneTroR.id.mediaFileMethodCardView).performClick()
        // generateSequence pulls started intents until nextStartedActivity gives null, and picks
        // the one aimed at the clone flow activity.
        val started = awaitAdvancing { generateSequence { shadowOf(reader).nextStartedActivity }.firstOrNull { it.component?.className == ValneTroFlowActivity::class.java.name } }
        // The flow is built from that exact intent, and closedAfterTest ties its lifetime to the
        // test.
        val flow = AppOnBackend.closedAfterTest(Robolectric.buildActivity(ValneTroFlowActivity::class.java, started)).setup().get()
        val sample = File(RuntimeEnvironment.getApplication().cacheDir, "sample.m4a").apply { writeBytes(byteArrayOf(5, 4, 3)) }
        // The flow's pending pick request is answered with RESULT_OK and the sample's file URI, as
        // if a user had chosen the file.
        shadowOf(flow).receiveResult(shadowOf(flow).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))

        // Cloned, it is named and kept, and the voice list shows it among "my voices".
        awaitAdvancing { flow.step.takeIf { it == ValneTroStepType.SaveCloneVoice } }
        flow.findViewById<EditText>(ValneTroR.id.myVoiceEt).setText("My own voice")
        flow.findViewById<View>(ValneTroR.id.saveVoiceBtn).performClick()
        // Saving ends the flow activity, which is the sign that the save went through.
        awaitAdvancing { flow.isFinishing.takeIf { it } }
        awaitAdvancing { allViews(list).firstOrNull { it is TextView && it.isShown && it.text.toString() == "My own voice" } }

        // With as many voices as allowed (3), "add a voice" shows the limit dialog.
        repeat(2) { i -> CloneMembers.cloneElsewhere(token, "s$i") }
        val service = ServiceLocator.get(ValneTroService::class.java)
        // The service's list is refreshed explicitly, and the wait below holds until it reports
        // all three.
        service.fetchCloneVoices()
        awaitOnMain { service.getCloneVoices().value.takeIf { it.size == 3 } }
        awaitAdvancing { allViews(list).firstOrNull { it.id == R.id.addCloneVoiceLayout && it.isShown } }.performClick()
        // The limit dialog is found by its fragment tag in the reader's fragment manager.
        awaitAdvancing { reader.supportFragmentManager.findFragmentByTag("dialog_id_clone_voice_limit") }
    }

    @Test
    fun aClonedVoiceIsStillSavedUnderItsNameAfterTheNamingPageIsRotated() {
        testing.LibraryImport.signedInGuest()
        CloneMembers.signIn("member-rotate")
        val app = RuntimeEnvironment.getApplication()
        // The flow is started from the service with the upload entry, without the reader, so its
        // intent is read from the application's shadow.
        ServiceLocator.get(ValneTroService::class.java).start(app, ValneTroParams(flowEntry = ValneTroFlowEntry.MediaFileUpload))
        val started = awaitAdvancing { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == ValneTroFlowActivity::class.java.name } }
        val controller = AppOnBackend.closedAfterTest(Robolectric.buildActivity(ValneTroFlowActivity::class.java, started)).setup()
        val sample = File(app.cacheDir, "turned.m4a").apply { writeBytes(byteArrayOf(7, 8, 9)) }
        shadowOf(controller.get()).receiveResult(shadowOf(controller.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(sample)))
        awaitAdvancing { controller.get().step.takeIf { it == ValneTroStepType.SaveCloneVoice } }

        // The phone turns on the naming page; the page comes back and the name is kept.
        controller.recreate()
        val flow = controller.get()
        assertEquals(ValneTroStepType.SaveCloneVoice, flow.step)
        flow.findViewById<EditText>(ValneTroR.id.myVoiceEt).setText("Turned voice")
        flow.findViewById<View>(ValneTroR.id.saveVoiceBtn).performClick()
        awaitAdvancing { flow.isFinishing.takeIf { it } }
        // The name is checked on the test server's stored clones, not in the app's views.
        awaitOnMain { AppOnBackend.server.clones.voices.values.firstOrNull { it["title"] == "Turned voice" } }
    }
}
