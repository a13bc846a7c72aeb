package fileutil

import android.content.Context
import android.net.Uri

/** Names for stored book files and covers, and the screen size that bounds a cover. */
object FileNameUtils {
    private val INVALID_CHARS = Regex("[\\\\/:*?\"<>|\\x00-\\x1f]")

    /** The last path segment of a url or path, without its query. */
    fun getFileName(url: String): String =
        url.substringBefore('?').substringBefore('#').trimEnd('/').substringAfterLast('/')

    fun getFileNameFromUrl(url: String): String = Uri.decode(getFileName(url))

    /** Base name and extension joined, with characters a file system refuses replaced. */
    fun buildFileName(fileName: String, extension: String): String {
        val base = fileName.replace(INVALID_CHARS, "_").ifBlank { "book" }
        return if (extension.isBlank()) base else "$base.$extension"
    }

    /** Null when the size or chunk size can't be uploaded. */
    fun calculateChunkCount(fileSize: Long, chunkSize: Long): Long? {
        if (fileSize <= 0 || chunkSize <= 0) return null
        return (fileSize + chunkSize - 1) / chunkSize
    }

    fun generateCoverName(originalName: String, md5: String): String =
        "cover_${md5.ifBlank { originalName.hashCode().toString() }}.png"

    /** Titles a parser gives when the book names none. */
    fun isInvalidTitle(title: String): Boolean {
        val t = title.trim()
        return t.isEmpty() || t.equals("untitled", true) || t.equals("unknown", true) || t.replace(INVALID_CHARS, "").isBlank()
    }

    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels
}
