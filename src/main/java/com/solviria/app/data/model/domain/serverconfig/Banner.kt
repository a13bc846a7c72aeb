package com.solviria.app.data.model.domain.serverconfig

/** A home banner; shown to app versions in [androidMinVersion]..[androidMaxVersion] (null: open). */
data class Banner(
    val id: String,
    val description: String?,
    val imgUrl: String,
    val link: String?,
    val androidMinVersion: Int? = null,
    val androidMaxVersion: Int? = null,
) {
    fun isForVersion(versionCode: Long): Boolean =
        (androidMinVersion == null || versionCode >= androidMinVersion) &&
            (androidMaxVersion == null || versionCode <= androidMaxVersion)
}
