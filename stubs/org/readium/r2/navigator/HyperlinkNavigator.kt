// Stand-in for the Readium toolkit's HyperlinkNavigator (not served): links met while reading.
package org.readium.r2.navigator

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.util.AbsoluteUrl

interface HyperlinkNavigator : Navigator {

    /** Where an internal link was activated. */
    sealed interface LinkContext

    /** The link points at a footnote whose content is [noteContent]. */
    data class FootnoteContext(val noteContent: String) : LinkContext

    interface Listener {
        fun onExternalLinkActivated(url: AbsoluteUrl)

        /** False keeps the navigator where it is. */
        fun shouldFollowInternalLink(link: Link, context: LinkContext?): Boolean = true
    }
}
