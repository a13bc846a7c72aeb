/*
 * Describes and copies the file behind a Uri. resolveMetadata takes name and size from the file
 * itself for file Uris and from the resolver's openable columns otherwise, splits off the
 * extension, and hashes the whole content through getFileMd5, so each call reads the entire file.
 * copyToDir streams the content into a named file inside a folder it creates.
 */
package com.solviria.app.core.utils

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

/** Reads and copies the file behind a content or file Uri. */
object UriFileUtils {
    fun resolveMetadata(context: Context, uri: Uri): FileMetadata {
        var name: String? = null
        // Stays -1 when the size is unknown, as when the column is missing or null.
        var size = -1L
        if (uri.scheme == "file") {
            val file = File(uri.path.orEmpty())
            name = file.name
            size = file.length()
        } else {
            context.contentResolver.query(uri, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    c.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let { name = c.getString(it) }
                    c.getColumnIndex(OpenableColumns.SIZE).takeIf { it >= 0 && !c.isNull(it) }?.let { size = c.getLong(it) }
                }
            }
        }
        // Without a display name the last path segment is used, and an empty name if there is
        // none.
        val displayName = name ?: uri.lastPathSegment.orEmpty()
        // Lower-cased text after the last dot: "Notes.TXT" gives "txt" and fileName "Notes";
        // "README" gives "" and keeps the whole name; ".bashrc" gives "bashrc" and an empty
        // fileName.
        val extension = displayName.substringAfterLast('.', "").lowercase()
        return FileMetadata(
            uri = uri,
            name = displayName,
            fileName = if (extension.isEmpty()) displayName else displayName.substringBeforeLast('.'),
            extension = extension,
            mimeType = context.contentResolver.getType(uri),
            size = size,
            md5 = getFileMd5(context, uri),
        )
    }

    fun getFileMd5(context: Context, uri: Uri): String {
        val digest = MessageDigest.getInstance("MD5")
        // A null stream becomes FileNotFoundException, so resolveMetadata throws as well instead
        // of building metadata without an md5.
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        input.use {
            val buffer = ByteArray(8192)
            while (true) {
                val n = it.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    fun copyToDir(context: Context, uri: Uri, dir: File, fileName: String): File {
        dir.mkdirs()
        val target = File(dir, fileName)
        val input = context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())
        // An existing file with that name is truncated and overwritten.
        input.use { i -> target.outputStream().use { i.copyTo(it) } }
        return target
    }
}
