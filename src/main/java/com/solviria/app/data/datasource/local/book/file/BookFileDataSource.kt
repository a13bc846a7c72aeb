/*
 * Contract for bringing a book file chosen by Uri into app storage: resolve its metadata, check
 * whether its extension is convertible, then copy it.
 */
package com.solviria.app.data.datasource.local.book.file

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.FileMetadata
import java.io.File

interface BookFileDataSource {
    suspend fun resolveUriMetadata(context: Context, uri: Uri): FileMetadata
    fun isConvertible(extension: String): Boolean
    suspend fun copyUriToAppDir(context: Context, uriMetadata: FileMetadata): File
}
