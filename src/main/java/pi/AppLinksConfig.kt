package pi

/** The app's public links: the terms and privacy pages, the web version and the share link. */
data class AppLinksConfig(
    val userAgreementUrl: String,
    val privacyPolicyUrl: String,
    val webVersionUrl: String,
    val appShareLink: String,
)
