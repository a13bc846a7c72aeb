/*
 * Drives the My voices page, reached from the profile page, against the shared backend. The
 * member's voice is created and titled on the server with the member's token, without going
 * through the app. The test then opens the profile, follows its My voices entry, renames the voice
 * through the page's edit dialog and deletes it through the delete dialog. After each action it
 * waits first for the server's state to change and then for the page's shown texts to change.
 */
package com.solviria.feature.valnetro

import android.content.Intent
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.readify.app.cn.R
import com.solviria.app.page.profile.ProfileActivity
import com.solviria.feature.valnetro.impl.page.myvoice.MyVoicesActivity
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.CloneMembers
import testing.AppOnBackend.awaitOnMain
import testing.awaitAdvancing
import testing.tapText

/** "My voices" from the profile page: a member's cloned voice is renamed, then deleted. */
@RunWith(RobolectricTestRunner::class)
class MyVoicesPageTest {
    /**
     * Runs after every test, while the backend started in the companion lasts for the whole class.
     */
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    /** The page's open dialog: its text field gets [text] (if any) and its confirm button is pressed. */
    private fun FragmentActivity.confirm(text: String? = null) {
        // Waits for the first DialogFragment whose view exists, since the dialog is added
        // asynchronously.
        val dialog = awaitAdvancing { supportFragmentManager.fragments.filterIsInstance<DialogFragment>().firstOrNull()?.view }
        // The text field is filled only when text is given. The delete dialog is confirmed without
        // any text.
        text?.let { dialog.findViewById<EditText>(R.id.acdEdittext).setText(it) }
        dialog.findViewById<View>(R.id.mbPositive).performClick()
    }

    @Test
    fun aClonedVoiceIsRenamedThenDeletedFromMyVoices() {
        val app = RuntimeEnvironment.getApplication()
        val users = AppOnBackend.container().userRepository
        // Waits until the app reports a guest login before the member is signed in.
        awaitOnMain { users.getLoginInfo().takeIf { it.isGuestLogin } }
        val token = CloneMembers.signIn("member-voices")
        val server = AppOnBackend.server
        val voiceId = CloneMembers.cloneElsewhere(token, "f")
        server.clones.route("POST", "/api/listening/voices/clones", mapOf("x-token" to token), mapOf("voiceId" to voiceId, "title" to "Walden voice"))

        val profileRequest = ProfileActivity.createLaunchRequest()
        // The profile page is built from the target activity of its launch request.
        val profile = AppOnBackend.closedAfterTest(Robolectric.buildActivity(ProfileActivity::class.java, Intent(app, profileRequest.targetActivity))).setup().get()
        profile.findViewById<View>(R.id.profileMyVoicesTv).performClick()
        // Drains the app's started activities until one targets MyVoicesActivity. The sequence
        // ends at the first null.
        val started = awaitAdvancing { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == MyVoicesActivity::class.java.name } }
        val page = AppOnBackend.closedAfterTest(Robolectric.buildActivity(MyVoicesActivity::class.java, started)).setup().get()

        // Retries until the edit label is shown and has been tapped.
        awaitAdvancing { tapText(page.window.decorView, app.getString(com.solviria.app.resource.R.string.str_my_voices__edit)).takeIf { it } }
        page.confirm("Pond voice")
        // Waits for the new title on the server first, then for the same title on the page.
        awaitAdvancing { server.clones.voices[voiceId]?.get("title")?.takeIf { it == "Pond voice" } }
        awaitAdvancing { testing.shownTexts(page.window.decorView).takeIf { "Pond voice" in it } }

        // The page is already showing the voice by now, so the delete label is tapped once, with
        // no wait.
        tapText(page.window.decorView, app.getString(com.solviria.app.resource.R.string.str_my_voices__delete))
        page.confirm()
        // Deletion must empty the server's voices, and the page must then show its no-voice tip.
        awaitAdvancing { server.clones.voices.takeIf { it.isEmpty() } }
        awaitAdvancing { testing.shownTexts(page.window.decorView).takeIf { app.getString(com.solviria.app.resource.R.string.str_my_voice__no_voice_tip) in it } }
    }
}
