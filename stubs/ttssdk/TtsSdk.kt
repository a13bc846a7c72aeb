// Stand-in for the speech vendor SDK's entry point (ttssdk.TtsSdk): takes the app's credentials
// and user, the player to use and the log switches; the speech library's settings hold the rest.
package ttssdk

import android.content.Context
import com.zenvivo.customSynthesize.library.synthesize.SpeakerEngine
import config.AppSettings
import sdklog.SdkLogHandler
import speech.SpeechSdk

object TtsSdk {
    var logHandler: SdkLogHandler? = null
        private set
    var userId: String? = null
        private set
    var deviceId: String? = null
        private set
    var speakerEngine: SpeakerEngine = SpeakerEngine.EXO_PLAYER
        private set
    var debugMode: Boolean = false
        private set

    fun setLogHandler(handler: SdkLogHandler?) { logHandler = handler }

    fun initialize(context: Context, appId: String, appKey: String, userId: String?, deviceId: String?, speakerEngine: SpeakerEngine?) {
        SpeechSdk.init(context, appId, appKey)
        this.userId = userId
        this.deviceId = deviceId
        this.speakerEngine = speakerEngine ?: SpeakerEngine.EXO_PLAYER
        AppSettings.getInstance().setCacheDir(context.cacheDir.path)
        logHandler?.i("TtsSdk", "initialize engine=${this.speakerEngine}")
    }

    fun setDebugMode(debug: Boolean) { debugMode = debug }

    fun setLogEnabled(enabled: Boolean) { AppSettings.getInstance().setLogEnabled(enabled) }
}
