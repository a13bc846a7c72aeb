/*
 * Moves leading whitespace out of a locator's highlight into its before text and shifts the stored
 * chapter offsets by the same count.
 */
package com.solviria.app.reader.tts

import org.readium.r2.shared.publication.Locator

/**
 * 剥离 Locator 中 text.highlight 的前导空白（\n、空格等），
 * 同时修正 Readium Locator 中累计的字符偏移位置。
 */
fun trimLeadingWhitespace(locator: Locator): Locator {
    val highlight = locator.text.highlight ?: return locator
    val trimmed = highlight.trimStart()
    val trimmedCount = highlight.length - trimmed.length
    // Nothing changes when there is no leading whitespace, or when the highlight is all whitespace
    // and nothing would stay highlighted.
    if (trimmedCount == 0 || trimmed.isEmpty()) return locator

    // The removed prefix is appended to before, so before plus highlight still spells the same
    // text.
    val trimmedText = highlight.take(trimmedCount)

    // 修正 otherLocations 中累计的字符偏移量
    val adjustedOtherLocations = locator.locations.otherLocations.toMutableMap()
    // Only entries holding a Number are shifted. For "\n  Hi" the count is 3, so an offset of 120
    // becomes 123.
    listOf("charOffsetInChapter", "nativeChapterStartPos").forEach { key ->
        val ref = adjustedOtherLocations[key] as? Number ?: return@forEach
        adjustedOtherLocations[key] = (ref.toInt() + trimmedCount)
    }

    return locator.copy(
        locations = locator.locations.copy(
            otherLocations = adjustedOtherLocations
        ),
        text = locator.text.copy(
            before = (locator.text.before ?: "") + trimmedText,
            highlight = trimmed
        )
    )
}
