package com.solviria.app.reader.data.model.network.response

/** One font the server offers: where to download it, for which platform, group and languages. */
data class FontConfigItem(
    val id: Int = 0,
    val name: String = "",
    val fontFamily: String = "",
    val url: String = "",
    val md5: String = "",
    val platform: String = "",
    val sequence: Int = 0,
    /** Group title by locale key. */
    val groupName: Map<String, String> = emptyMap(),
    /** Language codes the font covers; null when the server does not say. */
    val supportLanguages: List<String>? = null,
)
