// Stand-in for the Readium toolkit's PublicationOpener (not served): parses an asset into a
// publication with the given parser. Content protections are handed in as with the toolkit; the
// reader's only one (LCP) is absent here, so none applies.
package org.readium.r2.streamer

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.streamer.parser.PublicationParser
import protection.ContentProtection

class PublicationOpener(
    private val publicationParser: PublicationParser,
    @Suppress("unused") private val contentProtections: List<ContentProtection> = emptyList(),
) {
    suspend fun open(asset: Asset, allowUserInteraction: Boolean): Try<Publication, Error> =
        when (val result = publicationParser.parse(asset)) {
            is Try.Success -> Try.success(result.value.build())
            is Try.Failure -> Try.failure(DebugError(result.value.message))
        }
}
