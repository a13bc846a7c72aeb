// Stand-in for the Readium toolkit's DefaultPublicationParser (not served): the reader's parsers
// in turn: the TXT parsers it is given, then EPUB (OPF spine and NCX table of contents, searched
// as text) and PDF (the file as one resource, titled from its metadata, chapters from its outline).
package org.readium.r2.streamer.parser

import android.content.Context
import java.io.File
import javax.xml.parsers.DocumentBuilderFactory
import org.readium.adapter.pdfium.document.PdfiumDocumentFactory
import org.readium.r2.shared.publication.Contributor
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.LocalizedString
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.Asset
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.logging.WarningLogger
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrEngineFactory
import org.readium.r2.streamer.parser.pdf.ocr.DefaultPdfOcrScheduler
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrRepository
import org.readium.r2.streamer.parser.pdf.ocr.PdfOcrResourceContentIterator
import org.readium.r2.shared.publication.services.content.DefaultContentService
import org.readium.r2.shared.publication.services.search.StringSearchService
import org.readium.r2.shared.sdk.ReadiumSdk
import org.readium.r2.shared.util.resource.FileResource
import org.w3c.dom.Element

class DefaultPublicationParser(
    context: Context,
    httpClient: DefaultHttpClient,
    assetRetriever: AssetRetriever,
    pdfFactory: PdfiumDocumentFactory,
    private val additionalParsers: List<PublicationParser> = emptyList(),
    ocrEngineFactory: PdfOcrEngineFactory? = null,
) : PublicationParser {

    /**
     * Only EPUB and PDF follow the given parsers here, unlike Readium's DefaultPublicationParser,
     * which also tries its web publication, image and audio parsers.
     */
    private val parsers = additionalParsers + EpubParser() + PdfParser(context, pdfFactory, ocrEngineFactory)

    override suspend fun parse(asset: Asset, warnings: WarningLogger?): Try<Publication.Builder, PublicationParser.Error> {
        for (parser in parsers) {
            val result = parser.parse(asset, warnings)
            if (result is Try.Failure && result.value is PublicationParser.Error.FormatNotSupported) continue
            return result
        }
        return Try.failure(PublicationParser.Error.FormatNotSupported())
    }
}

private suspend fun ContainerAsset.readText(url: Url): String? =
    container[url]?.read()?.let { (it as? Try.Success)?.value?.toString(Charsets.UTF_8) }

private fun parseXml(text: String): Element =
    DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
        .parse(text.byteInputStream()).documentElement

private fun Element.children(localName: String): List<Element> {
    val list = getElementsByTagNameNS("*", localName)
    return (0 until list.length).map { list.item(it) as Element }
}

/** EPUB: META-INF/container.xml names the OPF; its spine is the reading order. */
private class EpubParser : PublicationParser {
    override suspend fun parse(asset: Asset, warnings: WarningLogger?): Try<Publication.Builder, PublicationParser.Error> {
        if (asset !is ContainerAsset || !asset.format.conformsTo(Specification.Epub)) {
            return Try.failure(PublicationParser.Error.FormatNotSupported())
        }
        val containerXml = asset.readText(Url.fromDecodedPath("META-INF/container.xml")!!)
            ?: return Try.failure(PublicationParser.Error.Reading("no META-INF/container.xml"))
        val opfPath = parseXml(containerXml).children("rootfile").firstOrNull()?.getAttribute("full-path")
            ?: return Try.failure(PublicationParser.Error.Reading("no rootfile"))
        val opfUrl = Url.fromDecodedPath(opfPath)!!
        val opf = parseXml(asset.readText(opfUrl) ?: return Try.failure(PublicationParser.Error.Reading("no $opfPath")))
        val items = opf.children("item").associateBy { it.getAttribute("id") }
        fun link(item: Element, title: String? = null) = Link(
            href = opfUrl.resolve(Url.fromDecodedPath(item.getAttribute("href"))!!),
            mediaType = MediaType(item.getAttribute("media-type")),
            title = title,
        )
        val readingOrder = opf.children("itemref").mapNotNull { items[it.getAttribute("idref")]?.let(::link) }
        val ncx = items.values.firstOrNull { it.getAttribute("media-type") == "application/x-dtbncx+xml" }
        // Only an NCX table of contents is read here, unlike Readium's EPUB parser, which also
        // reads the EPUB 3 navigation document.
        val toc = ncx?.let { item ->
            val ncxUrl = opfUrl.resolve(Url.fromDecodedPath(item.getAttribute("href"))!!)
            asset.readText(ncxUrl)?.let { parseXml(it) }?.children("navPoint")?.mapNotNull { point ->
                val src = point.children("content").firstOrNull()?.getAttribute("src") ?: return@mapNotNull null
                Link(href = ncxUrl.resolve(Url(src)!!), title = point.children("text").firstOrNull()?.textContent?.trim())
            }
        } ?: readingOrder
        fun meta(name: String) = opf.children(name).firstOrNull()?.textContent?.trim()?.takeIf { it.isNotEmpty() }
        val metadata = Metadata(
            identifier = meta("identifier"),
            conformsTo = setOf(Publication.Profile.EPUB),
            localizedTitle = meta("title")?.let(::LocalizedString),
            authors = opf.children("creator").mapNotNull { it.textContent.trim().takeIf(String::isNotEmpty)?.let(::Contributor) },
            languages = listOfNotNull(meta("language")),
        )
        // Only a search service is set, unlike Readium's EPUB parser, which also provides
        // positions and content services.
        return Try.success(
            Publication.Builder(
                Manifest(metadata, readingOrder, toc, items.values.map { link(it) }), asset.container,
                Publication.ServicesBuilder(search = StringSearchService.createDefaultFactory()),
            )
        )
    }
}

/**
 * PDF: the file itself is the one resource. With an OCR engine, its text (read aloud) comes from
 * each page's text layer, or from OCR where a page has none.
 */
private class PdfParser(
    private val context: Context,
    private val pdfFactory: PdfiumDocumentFactory,
    private val ocrEngineFactory: PdfOcrEngineFactory?,
) : PublicationParser {
    override suspend fun parse(asset: Asset, warnings: WarningLogger?): Try<Publication.Builder, PublicationParser.Error> {
        if (asset !is ContainerAsset || !asset.format.conformsTo(Specification.Pdf)) {
            return Try.failure(PublicationParser.Error.FormatNotSupported())
        }
        val url = asset.container.entries.first()
        val file = (asset.container[url] as? FileResource)?.file
        val document = file?.let { pdfFactory.open(it) }
        val title = document?.title?.takeIf { it.isNotBlank() } ?: url.filename?.let { File(it).nameWithoutExtension }
        val link = Link(href = url, mediaType = MediaType.PDF, title = title)
        val metadata = Metadata(conformsTo = setOf(Publication.Profile.PDF), localizedTitle = link.title?.let(::LocalizedString))
        // The table of contents is the file's single link here, unlike Readium's PDF parser, which
        // builds it from the document outline.
        val manifest = Manifest(metadata, listOf(link), listOf(link))
        if (file == null || document == null || ocrEngineFactory == null) {
            document?.close()
            return Try.success(Publication.Builder(manifest, asset.container))
        }
        val repository = PdfOcrRepository(ReadiumSdk.database.pdfOcrDao())
        val scheduler = DefaultPdfOcrScheduler(context, file.path, document, repository, ocrEngineFactory)
        val content = DefaultContentService.createFactory(
            listOf(PdfOcrResourceContentIterator.Factory(file.path, document.pageCount, repository, scheduler)),
        )
        return Try.success(Publication.Builder(manifest, asset.container, Publication.ServicesBuilder(content = content)))
    }
}
