// Stand-in for the speech vendor SDK's host init (speech.SpeechSdk): keeps the app's credentials.
package speech

import android.content.Context

object SpeechSdk {
    var appId: String? = null
        private set
    var appKey: String? = null
        private set

    val isInitialized: Boolean get() = appId != null

    fun init(context: Context, appId: String, appKey: String) {
        this.appId = appId
        this.appKey = appKey
    }
}
