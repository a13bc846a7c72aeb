package environment

import com.solviria.app.core.config.BasePackageType

/** Addresses and switches of one build environment; registered in [ConfigRegistry]. */
data class EnvironmentConfig(
    val packageType: BasePackageType,
    val channel: String,
    val h5BaseUrl: String,
    val aiBaseUrl: String,
    val ttsHost: String,
    val ttsPort: Int,
    val downloadClientUrl: String,
    val downloadDesktopUrl: String,
    val showPrivacyDialog: Boolean,
    val showPermissionRationale: Boolean,
    val showIcpFilingNum: Boolean,
    val showAiGeneratedDisclaimer: Boolean,
    val arClientHost: String,
    val arChannelKey: String,
    val useNewTtsConfigs: Boolean,
    val speechAppIdOverride: String? = null,
) {
    /** The override when given, else the package's code. */
    fun getSpeechAppId(): String = speechAppIdOverride ?: packageType.code

    /** The speech service keys its apps by distribution channel. */
    fun getSpeechAppKey(): String = channel
}
