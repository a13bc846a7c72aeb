package com.solviria.app.reader.page.note

/** 解析出的句子及单词在句中的起始位置。 */
internal data class ResolvedTranslationText(val sentence: String, val wordStartIndex: Int)
