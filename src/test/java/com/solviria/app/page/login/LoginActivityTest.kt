package com.solviria.app.page.login

import android.content.Intent
import android.os.Bundle
import android.widget.EditText
import account.AccountRouter
import com.solviria.rn.host.page.RNContainerActivity
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import com.readify.app.cn.R
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews
import testing.tapText
import testing.touch
import org.robolectric.annotation.GraphicsMode
import android.widget.TextView
import com.solviria.app.page.browser.BrowserActivity
import android.os.Looper
import java.time.Duration

/** The login page as the profile opens it: once the agreement is accepted, an email the backend does not know goes on to sign-up. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aNewEmailContinuesToSignUp() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity.createConfig().targetActivity)).setup().get()
        val root = page.window.decorView
        allViews(root).filterIsInstance<EditText>().single().setText("new.reader@example.com")
        // The typed email reaches the view model after its 300 ms debounce.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        tapText(root, "Continue")
        // This build is the CN one: the user agreement is asked for first.
        val agreement = awaitOnMain { ShadowDialog.getLatestDialog() }
        tapText(agreement.window!!.decorView, app.getString(R.string.str_agree))
        val next = awaitOnMain { shadowOf(app).nextStartedActivity }
        assertEquals(RNContainerActivity::class.java.name, next.component?.className)
        assertEquals("account.register", next.getStringExtra(AccountRouter.EXTRA_SCENE))
        assertEquals("new.reader@example.com", next.getBundleExtra(AccountRouter.EXTRA_PROPS)?.getString("email"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn, so a touch finds its letter
    fun theTermsOfUseLinkOpensTheUserAgreementAndThePrivacyLinkThePrivacyPolicy() {
        val app = RuntimeEnvironment.getApplication()
        val page = Robolectric.buildActivity(LoginActivity::class.java, Intent(app, LoginActivity.createConfig().targetActivity)).setup().get()
        val links = page.findViewById<TextView>(com.solviria.app.R.id.cn_user_agreement)
        // A touch on the link's first letters: the page it opens.
        fun open(label: Int): String {
            val start = links.text.indexOf(app.getString(label)) + 1
            val line = links.layout.getLineForOffset(start)
            val y = links.totalPaddingTop + (links.layout.getLineTop(line) + links.layout.getLineBottom(line)) / 2f
            touch(links, links.totalPaddingLeft + links.layout.getPrimaryHorizontal(start), y)
            return awaitOnMain { shadowOf(app).nextStartedActivity }.getStringExtra(BrowserActivity.KEY_URL)!!
        }
        assertEquals("/agreement", open(R.string.str_signin_terms_of_use).substringAfterLast('/').let { "/$it" })
        assertEquals("/privacy", open(R.string.str_signin_privacy_policy).substringAfterLast('/').let { "/$it" })
    }
}
