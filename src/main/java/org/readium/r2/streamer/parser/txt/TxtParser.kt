/*
 * Turns a TXT container asset into a publication builder. parse rejects other assets, reads the
 * container's first entry through the TxtFactory, then derives the reading order, table of
 * contents and metadata from the resulting book. Every service attached to the builder is created
 * from that same reading order or book object.
 */
package org.readium.r2.streamer.parser.txt

import android.content.Context

import links.createReadingOrder
import logging.AppLogger
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import org.readium.r2.shared.publication.services.content.DefaultContentService
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.publication.services.search.text.TextBookSearchService
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.streamer.parser.PublicationParser

import textbook.TxtBookService
import textbook.TxtFactory

/**
 * context is not stored; the two factories are kept and used on each parse call.
 */
public class TxtParser(
    context: Context,
    private val txtFactory: TxtFactory<*>,
    private val textResourceContentIteratorFactory: TextResourceContentIterator.Factory<*>,
) : PublicationParser {
    override suspend fun parse(
        asset: Asset,
        warnings: WarningLogger?,
    ): Try<Publication.Builder, PublicationParser.Error> {
        // Non-container or non-TXT assets fail with FormatNotSupported before anything is read.
        if (asset !is ContainerAsset) {
            return Try.failure(PublicationParser.Error.FormatNotSupported())
        }

        if (!asset.format.conformsTo(Specification.Txt)) {
            return Try.failure(PublicationParser.Error.FormatNotSupported())
        }

        val container = asset.container
        // Only the first entry is read; an empty container makes first() throw, and a missing
        // resource makes !! throw, outside the Try result.
        val url = container.entries.first()
        val resource = container[url]!!

        var result = txtFactory.create(resource)
        if (result is Try.Success) {
            var txt = result.value
            val readingOrder = createReadingOrder(txt.chunks, url)
            
            // Create TOC from reading order, keeping only the chunks with a non-empty title
            val tableOfContents = readingOrder
                .filter { link ->
                    val isPreface = link.properties["isPreface"] == true
                    // A link is dropped if either flag is the Boolean true or its trimmed title is
                    // empty or null, so a title of three spaces is left out.
                    val isFallback = link.properties["is_generated_without_pattern"] == true
                    // Only include non-preface, non-fallback chunks with non-empty titles
                    !isPreface && !isFallback && link.title?.trim()?.isNotEmpty() == true
                }
                .map { link ->
                    val title = link.title?.trim()
                    // Only the title changes in the copy: "  Chapter 1 " becomes "Chapter 1", and
                    // the other link fields stay as in the reading order.
                    link.copy(title = title)
                }
            
            // Debug: Log reading order info
            AppLogger.log("parse: readingOrder size=${readingOrder.size}, tableOfContents size=${tableOfContents.size}")

            // A blank title gives no localized title, a null author gives an empty author list,
            // and totalWordCount is kept in otherMetadata.
            val metadata = Metadata(
                identifier = txt.identifier,
                conformsTo = setOf(Publication.Profile.TXT),
                localizedTitle = txt.title?.takeIf { it.isNotBlank() }?.let { LocalizedString(it) },
                authors = listOfNotNull(txt.author).map { Contributor(it) },
                languages = listOfNotNull(txt.language),
                otherMetadata = mapOf(
                    "totalWordCount" to txt.totalWordCount
                )
            )

            // Positions and playback progress both read readingOrder, while search and
            // TxtBookService both read txt; the caller builds the publication.
            val publication = Publication.Builder(
                manifest = Manifest(metadata = metadata, readingOrder = readingOrder, tableOfContents = tableOfContents),
                container = container,
                servicesBuilder = Publication.ServicesBuilder(
                    content = DefaultContentService.createFactory(
                        listOf(textResourceContentIteratorFactory)
                    ),
                    positions = TxtPositionsService.createFactory(readingOrder),
                    search = TextBookSearchService.createDefaultFactory(txt, 100),
                ).apply {
                    set(
                        serviceType = TxtBookService::class,
                        factory = TxtBookService.createFactory(txt)
                    )
                    set(
                        serviceType = PlaybackProgressService::class,
                        factory = TxtPlaybackProgressService.Factory.createFactory(readingOrder)
                    )
                }
            )
            return Try.success(publication)
        } else {
            // Any factory failure is wrapped as a Reading error.
            return Try.failure(PublicationParser.Error.Reading((result as Try.Failure).value))
        }
    }
}
