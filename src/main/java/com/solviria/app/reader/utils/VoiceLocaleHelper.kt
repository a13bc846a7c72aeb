package com.solviria.app.reader.utils

import android.annotation.SuppressLint
import android.content.Context
import java.util.Locale

/** The avatar drawable of a device voice's locale: `ic_locale_<language>_<country>`, else `ic_locale_<language>`. */
object VoiceLocaleHelper {

    /** The drawable id for [locale], or 0 when the app has none. */
    @SuppressLint("DiscouragedApi")
    fun resolveLocaleResource(context: Context, locale: Locale): Int {
        val res = context.resources
        val language = locale.language.lowercase(Locale.ROOT)
        val country = locale.country.lowercase(Locale.ROOT)
        val withCountry = if (country.isEmpty()) 0 else res.getIdentifier("ic_locale_${language}_$country", "drawable", context.packageName)
        return if (withCountry != 0) withCountry else res.getIdentifier("ic_locale_$language", "drawable", context.packageName)
    }

    fun hasLocaleResource(context: Context, resId: Int): Boolean =
        resId != 0 && runCatching { context.resources.getResourceName(resId) }.isSuccess
}
