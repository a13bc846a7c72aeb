/*
 * Sign-in needs an activity and returns a code, an optional message and maybe a credential, whose
 * idToken can itself be null; clearSession also takes an activity.
 */
package googleauth

import androidx.appcompat.app.AppCompatActivity

/** Google sign-in: [GoogleSignInResult.code] 0 with a credential is success. */
interface GoogleAuthDataSource {
    suspend fun signIn(activity: AppCompatActivity, from: String): GoogleSignInResult

    suspend fun clearSession(activity: AppCompatActivity)
}

data class GoogleCredential(val idToken: String?)

data class GoogleSignInResult(val code: Int, val message: String?, val credential: GoogleCredential? = null)
