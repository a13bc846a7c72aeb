// Stand-in for the Readium toolkit's PublicationParser (not served).
package org.readium.r2.streamer.parser

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.logging.WarningLogger

interface PublicationParser {
    suspend fun parse(asset: Asset, warnings: WarningLogger? = null): Try<Publication.Builder, Error>

    sealed class Error(val message: String) {
        class FormatNotSupported : Error("Asset format not supported.")
        // Reading takes any cause, here a message string, unlike Readium's, which takes a
        // ReadError.
        class Reading(val cause: Any?) : Error("An error occurred while trying to read asset: $cause")
    }
}
