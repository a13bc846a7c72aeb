package com.solviria.app.data.model.domain

/** The newest app version the server offers, against the installed one. */
data class AppVersionInfo(
    val hasHigherVersion: Boolean = false,
    val upgradeVersionName: String = "",
    val upgradeInnerVersion: Int = 0,
    val forceUpgrade: Boolean = false,
    val description: String = "",
    val downloadUrl: String = "",
) {
    /** What the new version brings, as the about page names it. */
    val upgradeContent: String? get() = description
}
