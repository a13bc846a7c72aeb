/*
 * Picks the language to read a book aloud in and sizes text chunks by that language. The language
 * comes from the publication metadata, or else from the current voice's locale. It is then either
 * checked against a fixed whitelist or classed as CJK to choose the chunk length. Each whitelist
 * check logs its outcome and returns an empty string on rejection rather than null.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import com.solviria.app.reader.utils.extensions.resolveLanguage
import logging.Logger
import org.readium.r2.shared.publication.Publication

object TtsLanguageResolver {
    /**
     * Membership is an exact string match on bare lowercase codes, so a tag such as "zh-CN" or
     * "EN" is not accepted here.
     */
    private val SUPPORTED_LANGUAGES = setOf(
        "zh", "en", "es", "fr", "ru",
        "de",  // Deutsch（德语）
        "nl",  // Nederlands（荷兰语）
        "it",  // Italiano（意大利语）
        "pt",   // Português（葡萄牙语）
        "ar", // 阿拉伯语
        "pl", // 波兰语
        "ja", // 日语
        "ko", // 韩语
        "el", // 希腊语
        "vi", // 越南语
        "id", // 印尼语
        "ms", // 马来语
        "th", // 泰语
        "hi",  // 印地语

    )

    // REMOTE_CHUNK 模式返回 null；CJK 语言返回 80，其他语言返回 200
    fun getChunkSize(
        publication: Publication?,
        currentVoice: VoiceItem?,
        playbackMode: TtsPlaybackMode
    ): Int? {
        // Remote chunk playback gets no local chunk size; only the other modes are sized by
        // language.
        if (playbackMode == TtsPlaybackMode.REMOTE_CHUNK) {
            return null
        }
        // Examples: "ja" gives 80; "en-US" is cut to "en" and gives 200; an empty language also
        // gives 200.
        val lang = resolveLanguage(publication, currentVoice)
        return if (isCjkLanguage(lang)) 80 else 200
    }

    // 对传入的语言代码做白名单校验
    // 入参：language 任意语言代码（支持null）
    // 返回值：白名单内的合法语言代码；非白名单代码/null，直接返回空字符串
    fun checkSupportedLanguage(language: String?): String {

        // Null becomes "", which is not in the set, so null input takes the warning path and
        // yields "".
        val resultLang = language ?: ""
        // Set白名单校验：仅合法语言码通过，其余一律返回空
        if (resultLang !in SUPPORTED_LANGUAGES) {
            Logger.w("TtsLangExt", "getTtsLanguageCheckSupported: input language is $resultLang, but not contains in supported set")
            return ""
        }

        // 校验通过：返回合法语言码
        Logger.i("TtsLangExt", "getTtsLanguageCheckSupported: input language=$resultLang")
        return resultLang
    }

    //  1）优先取 Publication 书籍里的语言 metadata?.language
    //  2）为空时取当前朗读音色 VoiceItem 语言 currentVoice.locale.language
    private fun resolveLanguage(publication: Publication?, currentVoice: VoiceItem?): String {
        // Publication language wins whenever it is non-empty; the voice is consulted only if it is
        // null or "".
        val langInPublication = publication?.metadata?.language?.resolveLanguage()
        Logger.d("TtsLangExt", "getTtsLanguage: langInPublication=$langInPublication")

        var fallbackLang = ""
        // Only a BaseVoiceItem supplies a locale. Any other voice kind, or a null voice, leaves
        // the fallback as "", so the method can return "".
        if (langInPublication.isNullOrEmpty() && currentVoice is VoiceItem.BaseVoiceItem) {
            fallbackLang = currentVoice.locale.language
            Logger.d("TtsLangExt", "getTtsLanguage: currentVoice lang=$fallbackLang")
        }
        return if (langInPublication.isNullOrEmpty()) fallbackLang else langInPublication
    }

    fun getSupportedLanguage(publication: Publication?, currentVoice: VoiceItem?): String {
        // 取得语言后，进入 Set白名单校验
        val finalLang = resolveLanguage(publication, currentVoice)
        // Applies the same exact-match rule as checkSupportedLanguage to the resolved language.
        // For example, a book tagged "pt-BR" ends up as "" even though "pt" is listed.
        var resultLang = finalLang
        // Set白名单校验：仅合法语言码通过，其余一律返回空
        if (resultLang !in SUPPORTED_LANGUAGES) {
            Logger.w("TtsLangExt", "getTtsLanguageCheckSupported: finalLang is $resultLang, but not contains in supported set")
            resultLang = ""
        }

        Logger.i("TtsLangExt", "getTtsLanguageCheckSupported: finalLang=$resultLang")
        return resultLang
    }

    // 判断是否为 CJK（中日韩）语言
    private fun isCjkLanguage(lang: String): Boolean {
        // Only the part before the first hyphen is compared, case-insensitively: "ZH-Hant" becomes
        // "zh" and counts as CJK.
        val cleanLang = lang.substringBefore("-").lowercase()
        val cjkSet = setOf("zh", "ja", "ko")
        return cjkSet.contains(cleanLang)
    }
}
