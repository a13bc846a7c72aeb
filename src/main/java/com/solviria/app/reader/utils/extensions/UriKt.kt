package com.solviria.app.reader.utils.extensions

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.reader.utils.copyToFile
import logging.Logger
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.content.ContentResolverError
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID

/**
 * The result is Failure when the stream cannot be opened or the copy throws an IOException.
 */
suspend fun Uri.copyToTempFile(context: Context, dir: File): Try<File, ContentResolverError> {
    // Resolve an extension for the temp file name.
    val ext: String? = resolveFileName(this, context)
    // A random UUID name keeps copies into the same dir from overwriting each other.
    val outFile = File(dir, UUID.randomUUID().toString() + "." + ext)

    // A missing file and a null stream are reported as different failures.
    val fis = try {
        context.contentResolver.openInputStream(this)
    } catch (e: FileNotFoundException) {
        return Try.failure(ContentResolverError.FileNotFound(e))
    } ?: return Try.failure(ContentResolverError.NotAvailable())

    return try {
        Logger.log("Uri", "copy to temp file start")
        fis.copyToFile(outFile)
        Logger.log("Uri", "copy to temp file end")
        Try.success(outFile)
    } catch (e: IOException) {
        Try.failure(ContentResolverError.IO(e))
    }
}

/**
 * Resolves a best-effort file extension for the given [uri].
 * Uses OpenableColumns.DISPLAY_NAME for content:// URIs, then falls back to the URI path.
 */
private fun resolveFileName(uri: Uri, context: Context): String? {
    // content:// may expose DISPLAY_NAME
    if (uri.scheme == ContentResolver.SCHEME_CONTENT) {
        // Any failure in the provider query falls through to the path-based extension.
        try {
            val cr = context.contentResolver
            queryColumn(cr, uri, OpenableColumns.DISPLAY_NAME)?.let {
                val ext = File(it).extension
                // A display name without an extension also falls back to the URI path.
                if (ext.isNotBlank()) return ext
            }
        } catch (e: Exception) {
        }
    }
    // For example, the path "/books/a.epub" gives "epub". A null path gives null.
    return uri.path?.let(::File)?.extension
}

/**
 * Queries a single column value from the first row returned by the Uri provider.
 */
private fun queryColumn(resolver: ContentResolver, uri: Uri, projection: String): String? {
    try {
        // Only the first column of the first row is read. An empty cursor gives null.
        resolver.query(uri, arrayOf(projection), null, null, null)?.use { c ->
            if (c.moveToFirst()) return c.getString(0)
        }
    } catch (e: Exception) {
    }
    return null
}

/**
 * If [this] resolves to an existing file under the app's files or cache directory,
 * returns it as-is; otherwise copies it into [tempDir]. The Boolean is true when a copy was made.
 */
suspend fun Uri.toFileOrCopy(context: Context, tempDir: File): Try<Pair<File, Boolean>, ContentResolverError> {
    // A failed conversion is treated as having no direct file, so the URI is copied.
    try {
        UriUtils.uri2File(this@toFileOrCopy)
    } catch (e: Exception) {
        null
    }?.let { stored ->
        if (stored.exists() && isInAppStorage(stored, context)) {
            // The stored original is returned rather than a copy.
            return Try.success(stored to false)
        }
    }

    return when (val res = copyToTempFile(context, tempDir)) {
        is Try.Success -> Try.success(res.value to true)
        is Try.Failure -> Try.failure(res.value)
    }
}

private fun isInAppStorage(file: File, context: Context): Boolean {
    val p = file.absolutePath
    return p.startsWith(context.filesDir.absolutePath) ||
            p.startsWith(context.cacheDir.absolutePath)
}
