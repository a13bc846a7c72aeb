package com.solviria.app.reader.utils

import android.net.Uri
import java.io.File

/** Books that lie as files on this device. */
object LocalFileUtils {

    const val TYPE_OTHER = 0
    const val TYPE_TXT = 1
    const val TYPE_EPUB = 2
    const val TYPE_PDF = 3

    fun isLocalFile(uri: Uri): Boolean =
        (uri.scheme == null || uri.scheme == "file") && uri.path?.let { File(it).isFile } == true

    /** The book type its extension names. */
    fun getFileType(uri: Uri): Int = when (uri.path.orEmpty().substringAfterLast('.', "").lowercase()) {
        "txt" -> TYPE_TXT
        "epub" -> TYPE_EPUB
        "pdf" -> TYPE_PDF
        else -> TYPE_OTHER
    }

    /** Deletes the file the uri names; false when there was none. */
    fun deleteFile(uri: Uri): Boolean = uri.path?.let { File(it).delete() } == true
}
