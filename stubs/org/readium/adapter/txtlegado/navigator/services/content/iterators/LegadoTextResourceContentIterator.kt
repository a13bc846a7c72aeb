// Stand-in for the Legado TXT navigator's content iterator (not served): a TXT chapter's text
// served as the toolkit's plain-text iterator serves it.
package org.readium.adapter.txtlegado.navigator.services.content.iterators

import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator

object LegadoTextResourceContentIterator {
    class Factory : TextResourceContentIterator.Factory<Unit>()
}
