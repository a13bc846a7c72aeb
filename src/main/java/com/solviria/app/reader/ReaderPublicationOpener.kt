/*
 * Builds the objects the reader needs to open publications, all inside init. The Readium SDK is
 * initialised first. One HTTP client is then shared by the asset retriever and the publication
 * parser. LCP support is optional, and when no LcpService can be created the content-protection
 * list is empty. TXT files go through a dedicated parser with a chapter iterator factory, and PDFs
 * go through the Pdfium factory alongside an OCR engine factory.
 */
package com.solviria.app.reader

import android.content.Context
import org.readium.adapter.pdfium.document.PdfiumDocumentFactory
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.adapter.txtlegado.navigator.services.content.iterators.LegadoTextResourceContentIterator
import org.readium.r2.lcp.LcpError
import org.readium.r2.lcp.LcpService
import org.readium.r2.lcp.auth.LcpDialogAuthentication
import org.readium.r2.pdf.ocr.paddle.PaddleOcrEngineFactory
import org.readium.r2.shared.sdk.ReadiumSdk
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.asset.AssetRetriever
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.streamer.PublicationOpener
import org.readium.r2.streamer.parser.DefaultPublicationParser
import org.readium.r2.streamer.parser.txt.TxtParser
import protection.ContentProtection

/**
 * Sets up the HTTP client, asset retriever, LCP service and publication opener used by the reader.
 */
class ReaderPublicationOpener(
    context: Context
) {
    val publicationOpener: PublicationOpener
    val assetRetriever: AssetRetriever
    val lcpService: Try<LcpService, LcpError.Unknown>

    private val httpClient: DefaultHttpClient
    private val parsers: List<ContentProtection>

    init {
        ReadiumSdk.init(context)
        httpClient = DefaultHttpClient()
        assetRetriever = AssetRetriever(context.contentResolver, httpClient)

        // A null LcpService becomes a failed Try that carries a debug error, so callers check one
        // result type instead of a nullable.
        lcpService = LcpService(context, assetRetriever)
            ?.let { Try.success(it) }
            ?: Try.failure(LcpError.Unknown(DebugError("liblcp is missing on the classpath")))

        val lcpAuthentication = LcpDialogAuthentication()

        // listOfNotNull drops the null, so without LCP the opener receives an empty protection
        // list.
        parsers = listOfNotNull(
            lcpService.getOrNull()?.contentProtection(lcpAuthentication),
        )

        val txtFactory = LegadoTxtDocumentFactory(context)
        val chapterIteratorFactory = LegadoTextResourceContentIterator.Factory()
        val txtParsers = listOf(TxtParser(context, txtFactory, chapterIteratorFactory))

        publicationOpener = PublicationOpener(
            DefaultPublicationParser(
                context,
                httpClient,
                assetRetriever,
                PdfiumDocumentFactory(context),
                txtParsers,
                PaddleOcrEngineFactory()
            ),
            parsers
        )
    }
}
