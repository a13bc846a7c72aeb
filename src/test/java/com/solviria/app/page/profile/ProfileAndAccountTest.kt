package com.solviria.app.page.profile

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.readify.app.cn.R
import com.solviria.app.page.home.HomeActivity
import com.solviria.app.page.login.LoginActivity
import com.solviria.app.page.setting.SettingsActivity
import kotlinx.coroutines.runBlocking
import navigation.NavigationRequest
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain

/** The profile tab's page and the account page it opens: a guest is sent to login; a member edits the nickname and signs out. */
@RunWith(RobolectricTestRunner::class)
class ProfileAndAccountTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    private val app get() = RuntimeEnvironment.getApplication()

    private fun <T : android.app.Activity> open(request: NavigationRequest, type: Class<T>): T =
        Robolectric.buildActivity(type, Intent(app, request.targetActivity).apply { request.destinationArgs?.let(::putExtras) }).setup().get()

    private fun nextPage(): String? = awaitOnMain { shadowOf(app).nextStartedActivity }.component?.className

    @Test
    fun aGuestIsSentToLoginAndAMemberRenamesThenSignsOut() {
        val users = AppOnBackend.container().userRepository
        awaitOnMain { users.getLoginInfo().takeIf { it.isGuestLogin } }
        var profile = open(ProfileActivity.createLaunchRequest(), ProfileActivity::class.java)
        val guestName = app.getString(R.string.str_sign_in_sign_up)
        awaitOnMain { profile.findViewById<TextView>(R.id.tv_username).text.toString().takeIf { it == guestName } }
        profile.findViewById<android.view.View>(R.id.avatarSiv).performClick()
        assertEquals(LoginActivity::class.java.name, nextPage())

        // The WeChat page's code signs the member in (the test's own call stands in for that page).
        runBlocking { users.wechatLogin("wx-code") }
        profile = open(ProfileActivity.createLaunchRequest(), ProfileActivity::class.java)
        val memberName = awaitOnMain { profile.findViewById<TextView>(R.id.tv_username).text.toString().takeIf { it.startsWith("reader u") } }
        profile.findViewById<android.view.View>(R.id.avatarSiv).performClick()
        assertEquals(SettingsActivity::class.java.name, nextPage())

        val account = open(SettingsActivity.pageInfo, SettingsActivity::class.java)
        val nickname = account.findViewById<TextView>(R.id.nicknameText)
        awaitOnMain { nickname.text.toString().takeIf { it == memberName } }
        nickname.performClick()
        val dialog = awaitOnMain { account.supportFragmentManager.findFragmentByTag("edit_username_dialog") as? DialogFragment }
        val view = awaitOnMain { dialog.view }
        view.findViewById<EditText>(R.id.et_username).setText("Ann")
        view.findViewById<android.view.View>(R.id.btn_save).performClick()
        awaitOnMain { nickname.text.toString().takeIf { it == "Ann" } }
        assertEquals("Ann", AppOnBackend.server.accounts.users.values.single()["nickname"])

        account.findViewById<android.view.View>(R.id.logoutLayout).performClick()
        assertEquals(HomeActivity::class.java.name, nextPage())
        awaitOnMain { users.getLoginInfo().takeIf { !it.isMemberLogin } }
        assertFalse(users.getLoginInfo().isMemberLogin)
    }
}
