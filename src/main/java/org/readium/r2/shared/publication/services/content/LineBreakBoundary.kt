package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.publication.Locator

/**
 * Whether the line breaks right after the text [locator] highlights: its element's text ends
 * there, or a line break follows (spaces between do not count).
 */
fun hasLineBreakBoundaryAfter(locator: Locator): Boolean {
    val after = locator.text.after ?: return true
    val next = after.firstOrNull { it != ' ' && it != '\t' } ?: return true
    return next == '\n' || next == '\r'
}
