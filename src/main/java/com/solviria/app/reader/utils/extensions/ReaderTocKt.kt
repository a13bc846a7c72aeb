package com.solviria.app.reader.utils.extensions

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** A state flow of [transform] applied to each value, kept while [scope] lives. */
fun <T, R> StateFlow<T>.mapState(scope: CoroutineScope, transform: (T) -> R): StateFlow<R> =
    map { transform(it) }.stateIn(scope, SharingStarted.Eagerly, transform(value))

/** The table of contents, each parent before its children. */
private fun Publication.tocLinks(): List<Link> {
    fun flatten(links: List<Link>): List<Link> = links.flatMap { listOf(it) + flatten(it.children) }
    return flatten(tableOfContents)
}

private fun Publication.readingIndex(link: Link): Int =
    readingOrder.indexOfFirst { it.href.removeFragment() == link.href.removeFragment() }

/** The index, in the table of contents, of the last entry at or before [locator]'s resource. */
private fun Publication.tocIndexOf(locator: Locator): Int {
    val toc = tocLinks()
    val target = readingOrder.indexOfFirst { it.href.removeFragment() == locator.href.removeFragment() }
    val exact = toc.indexOfLast { it.href.removeFragment() == locator.href.removeFragment() }
    if (exact >= 0 || target < 0) return exact
    return toc.indexOfLast { readingIndex(it) in 0..target }
}

/** The chapter (table-of-contents entry) that holds [locator]. */
fun Publication.findLinkForLocator(locator: Locator, navigator: Navigator): Link? =
    tocLinks().getOrNull(tocIndexOf(locator))

fun Publication.findLinkForTxtLocator(locator: Locator): Link? = tocLinks().getOrNull(tocIndexOf(locator))

fun Locator.toTocLink(publication: Publication): Link? = publication.findLinkForTxtLocator(this)

/** The chapter before the one holding [locator]. */
fun Publication.findPreChapterLink(locator: Locator, navigator: Navigator): Link? =
    tocIndexOf(locator).takeIf { it > 0 }?.let { tocLinks()[it - 1] }

/** The chapter after the one holding [locator]. */
fun Publication.findNextLink(locator: Locator, navigator: Navigator): Link? =
    tocLinks().getOrNull(tocIndexOf(locator) + 1)

/** The locator's chapter title, else its own title, else "". */
fun Locator.resolveTitle(publication: Publication): String =
    publication.findLinkForTxtLocator(this)?.title ?: title.orEmpty()

/** [locator] with its chapter title filled in where it has none. */
fun normalizeLocator(publication: Publication, locator: Locator): Locator =
    if (locator.title.isNullOrBlank()) locator.copy(title = publication.findLinkForTxtLocator(locator)?.title) else locator

/** The key a book's font choice is kept under: see [publicationLanguageKey]. */
fun publicationKey(publication: Publication, filePath: String?): String? = publication.publicationLanguageKey(filePath)

/** The book's language, so books in one language share a font; else its file path; null when neither. */
fun Publication.publicationLanguageKey(filePath: String?): String? =
    manifest.metadata.languages.firstOrNull()?.takeIf { it.isNotBlank() } ?: filePath?.takeIf { it.isNotBlank() }
