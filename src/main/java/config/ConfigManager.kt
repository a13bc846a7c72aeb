package config

/** The app's build-time configuration: which optional features this build offers. */
object ConfigManager {
    val config = AppConfig()

    class AppConfig {
        val features = Features()
    }

    class Features {
        /** Whether the import choices offer searching for books online. */
        var isSearchBooksOnlineEnabled: Boolean = true
    }
}
