// Stand-in for the Readium toolkit's Resource (not served): readable bytes.
package org.readium.r2.shared.util.resource

import java.io.File
import java.io.RandomAccessFile
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.ThrowableError
import org.readium.r2.shared.util.Try

/**
 * Readable bytes by range; the file resource seeks into the file and reads just the requested
 * span, clamped to its length.
 */
interface Resource {
    /** Reads [range] of the bytes, or all of them. */
    suspend fun read(range: LongRange? = null): Try<ByteArray, Error>
    suspend fun length(): Try<Long, Error>
    fun close() {}
}

class FileResource(val file: File) : Resource {
    override suspend fun read(range: LongRange?): Try<ByteArray, Error> = try {
        RandomAccessFile(file, "r").use { raf ->
            val start = range?.first?.coerceIn(0, raf.length()) ?: 0L
            val end = range?.last?.plus(1)?.coerceIn(start, raf.length()) ?: raf.length()
            val bytes = ByteArray((end - start).toInt())
            raf.seek(start)
            raf.readFully(bytes)
            Try.success(bytes)
        }
    } catch (e: Exception) {
        Try.failure(ThrowableError(e))
    }

    override suspend fun length(): Try<Long, Error> =
        if (file.exists()) Try.success(file.length()) else Try.failure(ThrowableError(java.io.FileNotFoundException(file.path)))
}
