// Stand-in for the Readium toolkit's AssetRetriever (not served): opens a local file (file: or
// content: URL) as an asset, its format told by its extension: TXT, PDF, or EPUB (a ZIP).
package org.readium.r2.shared.util.asset

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.data.ZipContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.http.DefaultHttpClient
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource

class AssetRetriever(
    private val contentResolver: ContentResolver,
    @Suppress("unused") private val httpClient: DefaultHttpClient,
) {
    suspend fun retrieve(url: Url): Try<Asset, Error> {
        val file = localFile(url) ?: return Try.failure(DebugError("not a readable local file: $url"))
        if (!file.isFile) return Try.failure(DebugError("no such file: $file"))
        return try {
            when (file.extension.lowercase()) {
                "txt" -> Try.success(single(file, Format(setOf(Specification.Txt), MediaType.TEXT, "txt")))
                "pdf" -> Try.success(single(file, Format(setOf(Specification.Pdf), MediaType.PDF, "pdf")))
                "epub" -> Try.success(ContainerAsset(Format(setOf(Specification.Zip, Specification.Epub), MediaType.EPUB, "epub"), ZipContainer(file)))
                else -> Try.failure(DebugError("unsupported format: ${file.name}"))
            }
        } catch (e: Exception) {
            Try.failure(ThrowableError(e))
        }
    }

    private fun single(file: File, format: Format): Asset =
        ContainerAsset(format, SingleResourceContainer(Url.fromDecodedPath(file.name)!!, FileResource(file)))

    /** A file: URL's file; a content: URL's data copied to a temporary file named like it. */
    private fun localFile(url: Url): File? {
        val uri = Uri.parse(url.toString())
        return when (uri.scheme) {
            null, "file" -> uri.path?.let(::File)
            "content" -> {
                val name = uri.lastPathSegment?.substringAfterLast('/') ?: return null
                val input = contentResolver.openInputStream(uri) ?: return null
                // Named exactly like it (in a folder of its own): the publication's title falls back to the file name.
                java.nio.file.Files.createTempDirectory("asset").toFile().resolve(name).also { out -> input.use { i -> out.outputStream().use { i.copyTo(it) } } }
            }
            else -> null
        }
    }
}
