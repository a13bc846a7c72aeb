/*
 * Builds the profile, account-settings, about and feedback activities, either from their
 * navigation requests or from the intent a previous tap started. Navigation is observed through
 * Robolectric's queue of started activities. nextPage and the inline awaits take the next started
 * intent, which a test either compares by class name or hands to buildActivity to open the
 * following page. The first test walks one sequence of login states: guest, then a member signed
 * in with a WeChat code, then signed out. Its steps therefore depend on their order. The other
 * tests start from home as a signed-in guest.
 */
package com.solviria.app.page.profile

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.readify.app.cn.R
import android.content.ClipboardManager
import com.solviria.app.page.about.AboutActivity
import com.solviria.app.page.browser.BrowserActivity
import com.solviria.app.page.feedback.FeedbackActivity
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.home.HomePage
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.setting.SettingsActivity
import kotlinx.coroutines.runBlocking
import navigation.NavigationRequest
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.LibraryImport
import testing.allViews
import testing.touchCentre

/**
 * The profile page, which home's avatar opens, and the account page it opens: a guest is sent to login; a member edits
 * the nickname and signs out; the profile's rows copy, share and open their pages.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileAndAccountTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @After fun settle() = AppOnBackend.settle()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Turns a NavigationRequest into an explicit intent for its target activity. It copies
     * destinationArgs as extras only when the request has any, then runs the activity through
     * Robolectric's setup.
     */
    private fun <T : android.app.Activity> open(request: NavigationRequest, type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(app, request.targetActivity).apply { request.destinationArgs?.let(::putExtras) }).setup().get()

    /**
     * Takes the next started intent and returns its class name, or null when the intent names no
     * component.
     */
    private fun nextPage(): String? = awaitOnMain { shadowOf(app).nextStartedActivity }.component?.className

    @Test
    fun aGuestIsSentToLoginAndAMemberRenamesThenSignsOut() {
        val users = AppOnBackend.container().userRepository
        // The profile is opened only once the repository reports a guest login, so the username
        // row shows the guest label.
        awaitOnMain { users.getLoginInfo().takeIf { it.isGuestLogin } }
        var profile = open(ProfileActivity.createLaunchRequest(), ProfileActivity::class.java)
        val guestName = app.getString(R.string.str_sign_in_sign_up)
        // A guest's username reads as the sign-in/sign-up string, and touching it must start
        // LoginActivity.
        touchCentre(awaitOnMain { profile.findViewById<TextView>(R.id.tv_username).takeIf { it.text.toString() == guestName } })
        assertEquals(LoginActivity::class.java.name, nextPage())

        // The WeChat page's code signs the member in (the test's own call stands in for that page).
        runBlocking { users.wechatLogin("wx-code") }
        profile = open(ProfileActivity.createLaunchRequest(), ProfileActivity::class.java)
        // After the member login, the name is awaited until it starts with "reader u". It is kept
        // to compare with the account page's nickname.
        val memberName = awaitOnMain { profile.findViewById<TextView>(R.id.tv_username).text.toString().takeIf { it.startsWith("reader u") } }
        // For a member, the avatar starts SettingsActivity rather than login.
        profile.findViewById<android.view.View>(R.id.avatarSiv).performClick()
        assertEquals(SettingsActivity::class.java.name, nextPage())

        val account = open(SettingsActivity.pageInfo, SettingsActivity::class.java)
        val nickname = account.findViewById<TextView>(R.id.nicknameText)
        awaitOnMain { nickname.text.toString().takeIf { it == memberName } }
        nickname.performClick()
        // The edit dialog is found by its fragment tag. It is awaited because the click commits
        // the dialog fragment asynchronously.
        val dialog = awaitOnMain { account.supportFragmentManager.findFragmentByTag("edit_username_dialog") as? DialogFragment }
        // The dialog's view is null until it is created, so it gets a separate wait.
        val view = awaitOnMain { dialog.view }
        view.findViewById<EditText>(R.id.et_username).setText("Ann")
        view.findViewById<android.view.View>(R.id.btn_save).performClick()
        awaitOnMain { nickname.text.toString().takeIf { it == "Ann" } }
        // single() also requires the fake server to hold exactly one user.
        assertEquals("Ann", AppOnBackend.server.accounts.users.values.single()["nickname"])

        // Signing out starts HomeActivity. The login state changes asynchronously, so it is
        // awaited before the final assertion.
        account.findViewById<android.view.View>(R.id.logoutLayout).performClick()
        assertEquals(HomeActivity::class.java.name, nextPage())
        awaitOnMain { users.getLoginInfo().takeIf { !it.isMemberLogin } }
        assertFalse(users.getLoginInfo().isMemberLogin)
    }

    /** Home from the launcher, then the profile that its title bar's avatar opens. */
    private fun profileFromHome(): ProfileActivity {
        // Shared by the later tests. Every call opens a fresh home, signs in as a guest and
        // touches the avatar. The started intent must target ProfileActivity and is reused to
        // build the page, so its extras carry over.
        val home = HomePage.open()
        LibraryImport.signedInGuest()
        touchCentre(home.findViewById(com.solviria.app.R.id.avatarSiv))
        val page = awaitOnMain { shadowOf(app).nextStartedActivity }
        assertEquals(ProfileActivity::class.java.name, page.component?.className)
        return AppOnBackend.closedAfterTest(Robolectric.buildActivity(ProfileActivity::class.java, page)).setup().get()
    }

    @Test
    fun homesAvatarOpensTheProfile() {
        val profile = profileFromHome()
        // The expected id is str_id_prefix formatted with the guest's readerId.
        val guestId = app.getString(R.string.str_id_prefix, AppOnBackend.container().userRepository.guestUserInfoFlow.value?.readerId)
        awaitOnMain { profile.findViewById<TextView>(R.id.profileUserIdTv).text.toString().takeIf { it == guestId } }
    }

    @Test
    fun theProfilesRowsCopyShareAndOpenTheirPages() {
        val profile = profileFromHome()
        // The copy checks read the primary clip's first item after each tap.
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        fun tap(id: Int) = profile.findViewById<android.view.View>(id).performClick()
        fun opened(): Intent = awaitOnMain { shadowOf(app).nextStartedActivity }

        // Waits for a non-blank id first, so the clipboard is compared with a loaded id rather
        // than an empty one.
        val id = awaitOnMain { profile.findViewById<TextView>(R.id.profileUserIdTv).text.toString().takeIf { it.isNotBlank() } }
        touchCentre(profile.findViewById(R.id.profileUserIdTv))
        assertEquals(id, clipboard.primaryClip!!.getItemAt(0).text.toString())
        val web = profile.findViewById<TextView>(R.id.profileWebVersionUrlTv).text.toString()
        tap(R.id.profileCopyWebVersionTv)
        assertEquals(web, clipboard.primaryClip!!.getItemAt(0).text.toString())

        tap(R.id.profileFeedbackTv)
        assertEquals(FeedbackActivity::class.java.name, opened().component?.className)
        tap(R.id.profileShareAppTv)
        // Sharing starts a chooser intent, so its action is checked instead of a class name.
        assertEquals(Intent.ACTION_CHOOSER, opened().action)
        tap(R.id.profileMyBadgeTv)
        // Both web rows open BrowserActivity, and each URL is checked only for its path fragment.
        assertTrue(opened().getStringExtra(BrowserActivity.KEY_URL)!!.contains("/activity/check-in/badge"))
        tap(R.id.profileTelegramTv)
        assertTrue(opened().getStringExtra(BrowserActivity.KEY_URL)!!.contains("/community?type=telegram"))
    }

    /** The page a tap on [row] of the profile opens. */
    private fun <T : android.app.Activity> openFromProfile(row: Int, type: Class<T>): T {
        // Each call starts from profileFromHome, then builds the activity from the intent that the
        // row's click started.
        profileFromHome().findViewById<android.view.View>(row).performClick()
        return AppOnBackend.closedAfterTest(Robolectric.buildActivity(type, awaitOnMain { shadowOf(app).nextStartedActivity })).setup().get()
    }

    @Test
    fun aboutShowsThisVersionAndOffersNoUpgradeWithoutANewerOne() {
        val about = openFromProfile(R.id.profileAboutTv, AboutActivity::class.java)
        // The about page's version text is awaited until it reads "1.0.0".
        awaitOnMain { about.findViewById<TextView>(R.id.tvVersion).text.toString().takeIf { it == "1.0.0" } }
        // isShown is false when the update button or any of its parents is not visible.
        assertFalse(about.findViewById<android.view.View>(R.id.btn_update).isShown)
    }

    @Test
    fun sentFeedbackReachesTheServerAndClosesThePage() {
        val feedback = openFromProfile(R.id.profileFeedbackTv, FeedbackActivity::class.java)
        // The first EditText on the page receives the feedback text.
        allViews(feedback.window.decorView).filterIsInstance<EditText>().first().setText("The night mode is too dark")
        // The submit control is found by its text, not by an id.
        allViews(feedback.window.decorView).first { (it as? TextView)?.text == app.getString(R.string.str_feedback_submit) }.performClick()
        // The page finishing marks the submission as done. The server's latest feedback record is
        // then checked for its "question" field.
        awaitOnMain { feedback.isFinishing.takeIf { it } }
        assertEquals("The night mode is too dark", AppOnBackend.server.accounts.feedbacks.last()["question"])
    }
}
