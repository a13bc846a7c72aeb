package com.solviria.app.reader.widget.searchcontent

import org.readium.r2.shared.publication.Locator

/** The chapter heading above that chapter's hits. */
data class SearchChapterItem(val title: String) : SearchContentItem()

/** One hit: its place in the book, with the matched text and some text around it; [onSelect] goes there. */
class SearchResultItem(val locator: Locator, val onSelect: () -> Unit) : SearchContentItem()
