/*
 * Takes a content Uri through two steps. First its metadata is resolved, then that metadata
 * supplies both the source uri and the destination name for a copy into the app's book directory.
 * isConvertible answers separately from an extension string.
 */
package com.solviria.app.data.datasource.local.book.file

import android.content.Context
import android.net.Uri
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.core.utils.UriFileUtils
import com.solviria.app.data.model.domain.book.BookFileType
import logging.Logger
import storage.AppDirectoryManager
import fileutil.FileNameUtils
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Book 文件系统访问的本地数据源。
 */
class BookFileLocalSource(
    private val appDirectoryManager: AppDirectoryManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : BookFileDataSource {
    companion object {
        private const val TAG = "BookFileLocalSource"
    }

    override suspend fun resolveUriMetadata(context: Context, uri: Uri): FileMetadata {
        return UriFileUtils.resolveMetadata(context, uri)
    }

    override fun isConvertible(extension: String): Boolean {
        // The extension is mapped to a BookFileType first, so the decision is made per type rather
        // than per raw string.
        return BookFileType.shouldConvertType(BookFileType.fromExtension(extension))
    }

    override suspend fun copyUriToAppDir(context: Context, uriMetadata: FileMetadata): File {
        // The directory lookup, name building and copy all run on ioDispatcher, which defaults to
        // Dispatchers.IO. This keeps blocking file work off the caller's thread.
        return withContext(ioDispatcher) {
            val bookDir: File = appDirectoryManager.getBookDir(context)
            val destFileName = FileNameUtils.buildFileName(uriMetadata.fileName, uriMetadata.extension)
            Logger.info(
                TAG,
                "copyUriToAppDir: copiedDir=$bookDir, copiedFileName=$destFileName",
            )
            UriFileUtils.copyToDir(context, uriMetadata.uri, bookDir, destFileName)
        }
    }
}
