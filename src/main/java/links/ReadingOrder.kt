package links

import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Properties
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType
import textbook.TxtChunk

/**
 * One reading order link per chunk, all on the book's [url]; each keeps its char range and flags
 * in its properties.
 */
fun createReadingOrder(chunks: List<TxtChunk>, url: Url): List<Link> = chunks.map { chunk ->
    Link(
        href = url,
        mediaType = MediaType.TEXT,
        title = chunk.title,
        properties = Properties(
            mapOf(
                "startOffset" to chunk.startOffset,
                "endOffset" to chunk.endOffset,
                "isPreface" to chunk.isPreface,
                "is_generated_without_pattern" to chunk.isGeneratedWithoutPattern,
            )
        ),
    )
}
