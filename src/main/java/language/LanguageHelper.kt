package language

import android.content.Context

/** The language the app shows, read from the context's configuration. */
object LanguageHelper {
    /** The language code, e.g. "zh" or "en". */
    fun currentLanguage(context: Context): String = context.resources.configuration.locales[0].language

    fun getCurrentLanguageCode(context: Context): String = currentLanguage(context)

    fun getAppLanguage(context: Context): String = currentLanguage(context)

    fun isChineseLocale(context: Context): Boolean = currentLanguage(context) == "zh"

    /** Whether menu labels may take any width: Chinese, Japanese and Korean labels stay short. */
    fun isTextWidthUnlimited(context: Context): Boolean = currentLanguage(context) in setOf("zh", "ja", "ko")
}
