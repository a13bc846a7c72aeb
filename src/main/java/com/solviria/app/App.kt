/*
 * Sets up the application process. The React host is created lazily on its first request. The
 * createAppContainer override records the App singleton, builds the environment config, registers
 * it, starts the speech SDK with credentials read from that config, and creates the dependency
 * container. The order in that method matters: the speech SDK needs the config built just before
 * it, and getInstance only works once the singleton has been assigned.
 */
package com.solviria.app

import buildconfig.AppBuildConfig
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.config.BasePackageType
import com.solviria.app.di.AppContainer
import com.solviria.rn.host.ReactHostProvider
import environment.ConfigRegistry
import environment.EnvironmentConfig
import speech.SpeechSdk

class App : BaseApp(), ReactApplication {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls to getReactHost still build
     * only one host.
     */
    private val reactHostInstance: ReactHost by lazy {
        createReactHost(this)
    }

    private fun createReactHost(application: App): ReactHost {
        return ReactHostProvider.createReactHost(application)
    }

    override fun getReactHost(): ReactHost {
        return reactHostInstance
    }

    private lateinit var appContainer: AppContainer

    companion object {
        /**
         * Assigned only inside createAppContainer; getInstance before that throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var instance: App

        fun getInstance(): App {
            return instance
        }
    }

    override fun createAppContainer(instance: BaseApp): BaseAppContainer {
        // The cast throws ClassCastException if any BaseApp other than App is passed in.
        App.instance = instance as App

        val packageType = BasePackageType.from("cn")
        val ttsPort = AppBuildConfig.TTS_PORT.toInt()
        // Endpoints and channel are fixed literals, while the feature flags come from
        // AppBuildConfig; speechAppIdOverride is never null because its literal is not blank.
        val envConfig = EnvironmentConfig(
            packageType = packageType,
            channel = "cnofficial",
            h5BaseUrl = "https://h5.service.example",
            aiBaseUrl = "https://api.service.example",
            ttsHost = "speech.service.example",
            ttsPort = ttsPort,
            downloadClientUrl = "https://api.service.example/static/apk/app.apk",
            downloadDesktopUrl = "https://test.service.example/static/apk/zh/app.apk",
            showPrivacyDialog = AppBuildConfig.SHOW_PRIVACY_DIALOG,
            showPermissionRationale = AppBuildConfig.SHOW_PERMISSION_RATIONALE,
            showIcpFilingNum = AppBuildConfig.SHOW_ICP_FILING_NUM,
            showAiGeneratedDisclaimer = AppBuildConfig.SHOW_AI_GENERATED_DISCLAIMER,
            arClientHost = "https://stat.service.example",
            arChannelKey = "YOUR_STAT_APP_KEY",
            useNewTtsConfigs = AppBuildConfig.USE_NEW_TTS_CONFIGS,
            speechAppIdOverride = "cn".takeIf { it.isNotBlank() },
        )
        // Registered before SpeechSdk.init and AppContainer.create, so anything that reads
        // ConfigRegistry from here on sees this config.
        ConfigRegistry.setConfig(envConfig)
        SpeechSdk.init(instance.applicationContext, envConfig.getSpeechAppId(), envConfig.getSpeechAppKey())
        // Kept in the field as well as returned to the base class.
        appContainer = AppContainer.create(instance.applicationContext)
        return appContainer
    }

}
