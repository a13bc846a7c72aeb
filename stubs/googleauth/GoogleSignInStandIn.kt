// Stand-in for Google sign-in (Play services' credential manager), which this host lacks: every
// sign-in answers that the service is unavailable; clearing the session does nothing.
package googleauth

import androidx.appcompat.app.AppCompatActivity

class GoogleSignInStandIn : GoogleAuthDataSource {
    override suspend fun signIn(activity: AppCompatActivity, from: String) =
        GoogleSignInResult(CODE_UNAVAILABLE, "Google sign-in is not available on this host")

    override suspend fun clearSession(activity: AppCompatActivity) = Unit

    companion object {
        const val CODE_UNAVAILABLE = 17
    }
}
