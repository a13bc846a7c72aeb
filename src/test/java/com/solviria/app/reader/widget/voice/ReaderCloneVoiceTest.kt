package com.solviria.app.reader.widget.voice

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import app.service.ServiceLocator
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import com.solviria.app.reader.page.ReaderOpenTest.Companion.pageText
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowActivity
import kotlinx.coroutines.runBlocking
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
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.awaitAdvancing
import testing.tapText
import valnetro.ValneTroService
import com.solviria.feature.valnetro.impl.R as ValneTroR

/** Cloning a voice from the voice list of the open reader's read-aloud bar. */
@RunWith(RobolectricTestRunner::class)
class ReaderCloneVoiceTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun theCloneCardOffersRecordingAndTheLimitDialogShowsOnceTheQuotaIsUsed() {
        val reader = openBook("clone.txt", "Chapter 1\nOne is here.\n".toByteArray())
        reader.pageText()
        val bar = allViews(reader.window.decorView).filterIsInstance<TtsBottomMenu>().first()
        allViews(bar).first { it.id == R.id.ll_voice }.performClick()
        val list = awaitAdvancing { allViews(reader.window.decorView).filterIsInstance<RecyclerView>().firstOrNull { it.id == com.readify.app.cn.R.id.rvVoices } }

        // With no voices of one's own, the clone card opens the method picker; recording opens the clone flow there.
        val card = RuntimeEnvironment.getApplication().getString(com.solviria.app.resource.R.string.str_reader_voice_select_dialog__clone_any_voice)
        awaitAdvancing { tapText(list, card).takeIf { it } }
        val picker = awaitAdvancing { (reader.supportFragmentManager.findFragmentByTag("dialog_id_clone_method_select") as? DialogFragment)?.view }
        picker.findViewById<View>(ValneTroR.id.recordMethodCardView).performClick()
        val flow = awaitAdvancing { generateSequence { shadowOf(reader).nextStartedActivity }.firstOrNull { it.component?.className == ValneTroFlowActivity::class.java.name } }
        assertEquals("VoiceSampleRecord", flow.getStringExtra("valnetro_flow_entry"))

        // A member who has cloned as many voices as allowed (3) gets the limit dialog from "add a voice".
        val container = AppOnBackend.container()
        runBlocking { container.userRepository.wechatLogin("member-clone") }
        awaitOnMain { container.accountManager.readerUserIdFlow.value.takeIf { it == container.userRepository.getLoginInfo().userId } }
        val server = AppOnBackend.server
        val (token, member) = server.accounts.userTokens.entries.last().toPair()
        server.clones.entitled += member
        repeat(3) { i ->
            server.clones.samples["s$i"] = byteArrayOf(1, i.toByte())
            server.clones.route("POST", "/api/listening/voices/clones/tasks", mapOf("x-token" to token), mapOf("fileId" to "s$i"))
        }
        val service = ServiceLocator.get(ValneTroService::class.java)
        service.fetchCloneVoices()
        awaitOnMain { service.getCloneVoices().value.takeIf { it.size == 3 } }
        val add = awaitAdvancing { allViews(list).firstOrNull { it.id == R.id.addCloneVoiceLayout && it.isShown } }
        add.performClick()
        awaitAdvancing { reader.supportFragmentManager.findFragmentByTag("dialog_id_clone_voice_limit") }
    }
}
