// Stand-in for the Readium toolkit's link list extensions (not served).
package org.readium.r2.shared.publication

import org.readium.r2.shared.util.Url

/** The first link whose href, fragment dropped, is [href]'s. */
fun List<Link>.firstWithHref(href: Url): Link? = getOrNull(indexOfFirstWithHref(href) ?: -1)

/** The index of the first link whose href, fragment dropped, is [href]'s, or null. */
fun List<Link>.indexOfFirstWithHref(href: Url): Int? {
    val target = href.removeFragment()
    return indexOfFirst { it.href.removeFragment() == target }.takeIf { it >= 0 }
}

/** True when every link is an HTML resource. */
val List<Link>.allAreHtml: Boolean get() = isNotEmpty() && all { it.mediaType?.isHtml == true }
