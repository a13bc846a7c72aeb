/*
 * Reduces a language to its region-free code, falling back to the raw code and mapping Chinese
 * names to "zh".
 */
package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.util.Language

fun Language.resolveLanguage(): String {
    var raw = this.removeRegion()
        .locale
        .language

    if (raw.isEmpty()) raw = this.code
    // 中文语言名称统一为 zh
    if (raw == "简体中文" || raw == "中文") raw = "zh"
    return raw
}
