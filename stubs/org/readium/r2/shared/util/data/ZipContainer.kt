// Stand-in for the Readium toolkit's ZIP container (not served): the entries of a ZIP file (an
// EPUB) by their path, read with java.util.zip.
package org.readium.r2.shared.util.data

import java.io.File
import java.util.zip.ZipFile
import org.readium.r2.shared.util.DebugError
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.resource.Resource

/**
 * Serves a ZIP file's non-directory entries as resources by path; each read decompresses the whole
 * entry, then slices out the requested byte range.
 */
class ZipContainer(file: File) : Container {
    private val zip = ZipFile(file)

    override val entries: Set<Url> =
        zip.entries().asSequence().filterNot { it.isDirectory }.mapNotNull { Url.fromDecodedPath(it.name) }.toSet()

    override fun get(url: Url): Resource? {
        val path = url.removeFragment().path?.removePrefix("/") ?: return null
        val entry = zip.getEntry(path) ?: return null
        return object : Resource {
            override suspend fun read(range: LongRange?): Try<ByteArray, Error> = try {
                val bytes = zip.getInputStream(entry).use { it.readBytes() }
                Try.success(if (range == null) bytes else bytes.copyOfRange(range.first.toInt().coerceIn(0, bytes.size), (range.last + 1).toInt().coerceIn(0, bytes.size)))
            } catch (e: Exception) {
                Try.failure(ThrowableError(e))
            }

            override suspend fun length(): Try<Long, Error> =
                if (entry.size >= 0) Try.success(entry.size) else Try.failure(DebugError("unknown length"))
        }
    }

    override fun close() = zip.close()
}
