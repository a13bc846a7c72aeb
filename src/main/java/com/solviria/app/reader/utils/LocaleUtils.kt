package com.solviria.app.reader.utils

import android.content.Context
import java.util.Locale

object LocaleUtils {

    /** The locale with its language in lower case and its country in upper case; no variant. */
    fun normalize(locale: Locale): Locale = Locale(locale.language.lowercase(), locale.country.uppercase())

    /** The flag drawable named `ic_flag_<country>`, or 0 where there is none. */
    fun getFlagResId(context: Context, locale: Locale): Int =
        context.resources.getIdentifier("ic_flag_${locale.country.lowercase()}", "drawable", context.packageName)

    fun isValidResId(context: Context, resId: Int): Boolean =
        resId != 0 && runCatching { context.resources.getResourceName(resId) }.isSuccess
}
