package com.solviria.app.data.model.domain

/** What the upgrade dialog shows for one offered version. */
data class UpgradeDialogInfo(
    val versionName: String,
    val innerVersion: Int,
    val forceUpgrade: Boolean,
    val description: String,
    val downloadUrl: String,
)
