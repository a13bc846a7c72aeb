package environment

import java.net.URI

/**
 * Holds the app's [EnvironmentConfig].
 *
 * Runs and tests set `app.services.host` (system property, or env `APP_SERVICES_HOST`): the
 * services are then reached on that host over http, each on its port
 * (`app.services.<h5|ai|tts|stat>.port`, defaults in [LOCAL_PORTS]). The addresses the app names
 * stay as written.
 */
object ConfigRegistry {
    const val HOST_PROPERTY = "app.services.host"
    val LOCAL_PORTS = mapOf("h5" to 18701, "ai" to 18702, "tts" to 18703, "stat" to 18704)

    @Volatile
    private var config: EnvironmentConfig? = null

    fun setConfig(config: EnvironmentConfig) {
        this.config = localServicesHost()?.let { config.onHost(it) } ?: config
    }

    /** Throws IllegalStateException before [setConfig]. */
    fun getConfig(): EnvironmentConfig =
        config ?: throw IllegalStateException("EnvironmentConfig not registered")

    /** The host that runs and tests set for the services, or null. */
    fun localServicesHost(): String? =
        (System.getProperty(HOST_PROPERTY) ?: System.getenv("APP_SERVICES_HOST"))?.takeIf { it.isNotBlank() }

    fun localPort(service: String): Int =
        System.getProperty("app.services.$service.port")?.toIntOrNull() ?: LOCAL_PORTS.getValue(service)

    private fun EnvironmentConfig.onHost(host: String): EnvironmentConfig {
        fun base(service: String) = "http://$host:${localPort(service)}"
        // Keeps the path of a full URL, so downloads still name their file.
        fun moved(url: String, service: String) = base(service) + (URI(url).rawPath ?: "")
        return copy(
            h5BaseUrl = moved(h5BaseUrl, "h5"),
            aiBaseUrl = moved(aiBaseUrl, "ai"),
            ttsHost = host,
            ttsPort = localPort("tts"),
            downloadClientUrl = moved(downloadClientUrl, "ai"),
            downloadDesktopUrl = moved(downloadDesktopUrl, "ai"),
            arClientHost = moved(arClientHost, "stat"),
        )
    }
}
