// Stand-in for the Readium TXT navigator (not served; a renderer): the text file's chapters as
// pages of text.
package org.readium.r2.navigator.txt

import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.shared.publication.Publication

class TxtNavigatorFragment(publication: Publication) : SimpleTextNavigatorFragment(publication) {

    interface Listener
}
