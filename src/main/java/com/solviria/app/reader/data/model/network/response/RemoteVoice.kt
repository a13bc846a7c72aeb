/*
 * Describes a voice from a network response and splits its hyphenated lang tag into the language
 * and country of a Locale.
 */
package com.solviria.app.reader.data.model.network.response

import java.util.Locale

data class RemoteVoice(
    val name: String,
    val voiceEngine: String,
    val voiceId: String = "",
    val gender: String,
    val lang: String,
    val isRecommend: Boolean,
    val dialect: String?,
    val source: String = "",
    val avatar: String? = null,
    val demoFile: String? = null,
    val voiceStyle: String? = null,
) {
    /**
     * For "en-US" this gives Locale("en", "US"); for "fr", which has no hyphen, both parts are
     * "fr".
     */
    fun getLocale(): Locale {
        return Locale(getOnlyLang(), getOnlyCountry())
    }

    fun getOnlyCountry(): String {
        return lang.split("-").last()
    }

    fun getOnlyLang(): String {
        return lang.split("-").first()
    }
}
