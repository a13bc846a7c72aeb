// Stand-in for the Readium toolkit's EPUB navigator (not served; a renderer): shows the reading
// order's text, one resource a page, and reports where it is.
package org.readium.r2.navigator.epub

import org.readium.r2.navigator.HyperlinkNavigator
import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.shared.publication.Publication

class EpubNavigatorFragment(publication: Publication, val listener: Listener? = null) :
    SimpleTextNavigatorFragment(publication), HyperlinkNavigator {

    interface Listener : HyperlinkNavigator.Listener
}
