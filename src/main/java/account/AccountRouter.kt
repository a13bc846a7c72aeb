/*
 * Each public method fixes a scene name and a props bundle for one page, and open wraps both in an
 * intent for the RN container activity and starts it.
 */
package account

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.solviria.rn.host.page.RNContainerActivity

/**
 * Opens the account pages, which live in the React Native module: each is a scene of the RN
 * container page, given the email it works on.
 */
object AccountRouter {
    /**
     * Keys under which open stores the scene name and the props bundle.
     */
    const val EXTRA_SCENE = "scene"
    const val EXTRA_PROPS = "props"

    fun openRegister(context: Context, email: String) = open(context, "account.register", bundleOf("email" to email))

    fun openOAuthLogin(context: Context, email: String, platform: String) =
        open(context, "account.oauthLogin", bundleOf("email" to email, "platform" to platform))

    fun openPasswordLogin(context: Context, email: String) = open(context, "account.passwordLogin", bundleOf("email" to email))

    /**
     * The only page opened with empty props; every other method here passes at least an email.
     */
    fun bindEmail(context: Context) = open(context, "account.bindEmail", Bundle())

    fun createEmailPassword(context: Context, email: String) =
        open(context, "account.createPassword", bundleOf("email" to email))

    fun changeEmailPassword(context: Context, email: String) =
        open(context, "account.changePassword", bundleOf("email" to email))

    private fun open(context: Context, scene: String, props: Bundle) {
        val intent = Intent(context, RNContainerActivity::class.java)
            .putExtra(EXTRA_SCENE, scene)
            .putExtra(EXTRA_PROPS, props)
        // Android rejects starting an activity from a non-activity context, such as the
        // application context, unless the new task flag is set.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
