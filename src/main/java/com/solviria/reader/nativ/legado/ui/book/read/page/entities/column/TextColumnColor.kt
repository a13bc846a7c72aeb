package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

/**
 * Text colour of a column: an important inline colour wins, then read-aloud, search hit and link
 * colours, then the inline, block and default colours.
 */
internal fun resolveTextColumnColor(
    isReadAloud: Boolean,
    isSearchResult: Boolean,
    isLink: Boolean,
    inlineColor: Int?,
    isSyntheticBold: Boolean,
    blockColor: Int?,
    defaultColor: Int,
    linkColor: Int,
    searchHighlightColor: Int,
): Int = when {
    isSyntheticBold && inlineColor != null -> inlineColor
    isReadAloud -> linkColor
    isSearchResult -> searchHighlightColor
    isLink -> linkColor
    inlineColor != null -> inlineColor
    blockColor != null -> blockColor
    else -> defaultColor
}
