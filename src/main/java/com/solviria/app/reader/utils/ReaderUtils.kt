/*
 * Checks whether a Uri's scheme is content or file; a null scheme is neither.
 */
package com.solviria.app.reader.utils

import android.content.ContentResolver
import android.net.Uri

object ReaderUtils {
    fun isContentUri(uri: Uri): Boolean = uri.scheme == ContentResolver.SCHEME_CONTENT

    fun isFileUri(uri: Uri): Boolean = uri.scheme == ContentResolver.SCHEME_FILE
}
