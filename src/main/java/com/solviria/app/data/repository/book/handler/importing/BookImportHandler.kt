/*
 * Prepares and runs the import of a book file: it reads the file's metadata and checks for
 * duplicates, copies the file into app storage, and reads title, author and cover with the reader
 * module. It then builds a local Book, uploads the file in chunks and adds it to the server shelf.
 * prepareForImport emits one mutable ImportPrepareProcessData as each step fills it in, and its
 * result data feeds createImportBook and then importBook. The importingJobs map (book id to md5)
 * is shared between importBook and the status queries. A single shared flow also carries upload
 * progress for every book, keyed by book id.
 */
package com.solviria.app.data.repository.book.handler.importing

import android.content.Context
import android.util.Log
import com.solviria.app.core.utils.BlurUtils
import com.solviria.app.data.model.domain.book.BookFileType
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareProcessData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareResultData
import com.solviria.app.data.model.domain.book.importing.prepare.ImportPrepareState
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.data.model.book.BookSource
import com.solviria.app.core.handler.upload.UploadRequest
import com.solviria.app.core.handler.upload.UploadState
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.local.book.file.BookFileDataSource
import com.solviria.app.data.datasource.remote.book.api.BookApiDataSource
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportProcessData
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.book.importing.UploadProgressEvent
import com.solviria.app.data.model.dto.request.AddBookRequest
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.model.mapper.toBook
import com.solviria.app.data.repository.book.IBookRepositoryDelegate
import com.solviria.data.model.book.BookSyncState
import com.solviria.mid.commonbiz.upload.FileUploadBus
import fileutil.FileNameUtils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import storage.AppDirectoryManager
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import logging.Logger
import org.readium.r2.shared.publication.services.coverFitting

/**
 * 导入书籍处理器
 */
class BookImportHandler(
    private val bookFileLocalSource: BookFileDataSource,
    private val fileUploadBus: FileUploadBus,
    private val bookApiDataSource: BookApiDataSource,
    private val appDirectoryManager: AppDirectoryManager,
    override val delegate: IBookRepositoryDelegate,
    private val currentTimeMillisProvider: () -> Long,
) : BaseBookHandler(), IBookImportHandler {

    /**
     * A cold flow, so the steps run anew for each collector.
     */
    override fun prepareForImport(
        importBookParams: IBookRepository.ImportBookParams,
        context: Context,
    ): Flow<ImportPrepareProcessData> = flow {
        val importBookSource = importBookParams.bookSource
        val fileUri = importBookParams.uri
        val thirdPartyBookUrlMd5 = importBookParams.thirdPartyBookUrlMd5
        Logger.i("ImportBookHandler", "prepareForImport: uri=$fileUri, thirdPartyBookUrlMd5 =$thirdPartyBookUrlMd5")
        // The same instance is emitted again after each step, so a collector holding an earlier
        // emission sees later changes to it.
        val importPrepareProcessData = ImportPrepareProcessData(documentUri = fileUri)
        try {
            Logger.i("ImportBookHandler", "========== prepareForImport start ==========")
            importPrepareProcessData.importPrepareState = ImportPrepareState.Preparing
            emit(importPrepareProcessData)

            // 1、获取文件信息
            Logger.i("ImportBookHandler", "prepareForImport step 1: getUriMetadata uri=$fileUri")
            // Metadata supplied by the caller skips resolving the URI again; otherwise the data
            // source resolves it from the content URI.
            val resolvedMetadata = importBookParams.prefetchedMetadata
                ?: bookFileLocalSource.resolveUriMetadata(context, fileUri)
            val originalName = resolvedMetadata.name
            val originalMimeType = resolvedMetadata.mimeType
            // The supported type is worked out from the MIME type and the raw extension. When no
            // supported type is found, the raw extension is kept unchanged.
            val resolvedType = BookFileType.resolveSupportedImportType(
                mimeType = resolvedMetadata.mimeType,
                rawName = resolvedMetadata.extension
            )
            val normalizedExtension = resolvedType?.extension ?: resolvedMetadata.extension
            // Only the normalized copy feeds the file copy in step 3. The name, size and md5 still
            // come from the resolved metadata.
            val normalizedMetadata = if (normalizedExtension != resolvedMetadata.extension) {
                Logger.i(
                    "ImportBookHandler",
                    "prepareForImport: normalize extension ${resolvedMetadata.extension} -> $normalizedExtension by mimeType=$originalMimeType"
                )
                resolvedMetadata.copy(extension = normalizedExtension)
            } else {
                resolvedMetadata
            }
            // 完整性
            val originalFileSize = resolvedMetadata.size
            val originalFileMd5 = resolvedMetadata.md5
            // 1048576 bytes is 1 MiB. The same chunk size is stored in the result data and later
            // used as the upload chunk size.
            val chunkSize = 1048576L
            val originalTotalChunks = FileNameUtils.calculateChunkCount(
                fileSize = originalFileSize,
                chunkSize = chunkSize
            )
            // A null chunk count means the file size cannot be split into chunks. The flow then
            // ends with Failure and skips all later steps.
            if (originalTotalChunks == null) {
                val invalidFileUploadParamsException = IllegalArgumentException("Invalid import file size: $originalFileSize")
                Logger.e(
                    "ImportBookHandler",
                    "prepareForImport: invalid file upload params, fileSize=$originalFileSize, chunkSize=$chunkSize"
                )
                importPrepareProcessData.importPrepareState = ImportPrepareState.Failure(
                    invalidFileUploadParamsException
                )
                emit(importPrepareProcessData)
                return@flow
            }

            // Missing title, author or cover become empty strings, and step 4 may later replace
            // them with the parsed values.
            val inputTitle = importBookParams.title ?: ""
            val inputAuthor = importBookParams.author ?: ""
            val inputCover = importBookParams.cover ?: ""
            importPrepareProcessData.importPrepareResultData = ImportPrepareResultData(
                bookSource = importBookSource,
                name = originalName,
                extension = normalizedExtension,
                size = originalFileSize,
                md5 = originalFileMd5,
                chunkSize = chunkSize,
                totalChunks = originalTotalChunks.toInt(),
                title = inputTitle,
                author = inputAuthor,
                cover = inputCover,
                thirdPartyBookUrlMd5 = thirdPartyBookUrlMd5,
            )
            emit(importPrepareProcessData)

            Logger.i("ImportBookHandler", "prepareForImport step 1 completed: uriMetadata=$resolvedMetadata")

            // 2、检查文件是否存在
            Logger.i("ImportBookHandler", "prepareForImport step 2: check file exists md5=$originalFileMd5")
            // Duplicate detection by md5 applies only to user imports; other sources always go on
            // to step 3.
            val hasSameImportedFileStateBeen = if (importBookSource == BookSource.UserImport) {
                delegate.existsBookBeenImported(originalFileMd5)
            } else {
                false
            }
            // A duplicate ends the flow with AlreadyImported, so no copy, parsing or Complete
            // follows.
            if (hasSameImportedFileStateBeen) {
                Logger.i("ImportBookHandler", "prepareForImport step 2 completed: already exists same file uri=$fileUri")
                importPrepareProcessData.importPrepareState = ImportPrepareState.AlreadyImported
                emit(importPrepareProcessData)
                return@flow
            } else {
                if (importBookSource == BookSource.UserImport) {
                    Logger.i("ImportBookHandler", "prepareForImport step 2 completed: no exists file")
                } else {
                    Logger.i(
                        "ImportBookHandler",
                        "prepareForImport step 2 canceled: no need to check md5 importBookSource=${importBookSource}"
                    )
                }
            }

            // 3、拷贝文件到应用目录
            Logger.i("ImportBookHandler", "prepareForImport step 3: copy uri to app dir")
            // User imports are copied into the app directory. Other sources use the URI's own
            // path, or an empty string when it has none.
            val localFilePath = if (importBookSource == BookSource.UserImport) {
                bookFileLocalSource.copyUriToAppDir(context, normalizedMetadata).absolutePath
            } else {
                fileUri.path ?: ""
            }
            importPrepareProcessData.importPrepareResultData?.localFilePath = localFilePath
            emit(importPrepareProcessData)
            if (importBookSource == BookSource.UserImport) {
                Logger.i("ImportBookHandler", "prepareForImport step 3 completed: copied success")
            } else {
                Logger.i("ImportBookHandler", "prepareForImport step 3 canceled: no need to copied importBookSource=${importBookSource}")
            }

            // 4、阅读器解析书籍相关信息
            Logger.i("ImportBookHandler", "prepareForImport step 4: reader parse book related info")
            // 阅读器不支持的书籍格式，无需解析
            if (bookFileLocalSource.isConvertible(normalizedExtension)) {
                Logger.i("ImportBookHandler", "prepareForImport step 4 completed: reader unsupported book format, no need to parse")

            } else {
                // Formats that isConvertible accepts skip this branch. Otherwise the reader opens
                // the local file, and a null publication leaves the title, author and cover as
                // they were.
                val publication = ReaderModuleAccessor.getPublication(localFilePath)
                if (publication == null) {
                    Logger.i("ImportBookHandler", "prepareForImport step 4 completed: parse success")

                } else {
                    // 书名
                    val parsedTitle = publication.metadata.title ?: ""
                    // Author names are joined with a comma and a space, so two authors named A and
                    // B give "A, B". An empty author list gives "".
                    val parsedAuthor = publication.metadata.authors.takeIf { it.isNotEmpty() }?.joinToString(separator = ", ") { it.name }
                        ?: ""

                    // 封面
                    val coverImageSize = importBookParams.coverMaxSize
                    // Readium's coverFitting scales the cover to fit the requested size. Any
                    // exception while saving it gives an empty path, so a bad cover never fails
                    // the import.
                    val coverLocalPath = publication.coverFitting(coverImageSize)?.let { coverImageBitmap ->
                        try {
                            val coverDir = appDirectoryManager.getCoverDir(context)
                            // The cover file name is derived from the original name and the md5,
                            // so each distinct file gets its own cover file.
                            val coverName = FileNameUtils.generateCoverName(originalName, originalFileMd5)
                            val coverFile = File(coverDir, coverName)
                            BlurUtils.saveBitmap(coverImageBitmap, coverFile)
                            coverFile.absolutePath
                        } catch (e: Exception) {
                            Logger.e("ImportBookHandler", "prepareForImport: handle cover e=${Log.getStackTraceString(e)}")
                            ""
                        }
                    } ?: ""

                    importPrepareProcessData.importPrepareResultData?.let { importPrepareResultData ->
                        // 书名
                        val finalTitle = importPrepareResultData.title
                        // The current title is kept if the parsed title is blank or invalid. For
                        // non-user sources it is also kept when a title was already given. So for
                        // user imports, a valid parsed title replaces any title passed in.
                        if (parsedTitle.isBlank() ||
                            FileNameUtils.isInvalidTitle(parsedTitle) ||
                            (importBookSource != BookSource.UserImport && finalTitle.isNotBlank())
                        ) {
                            Logger.i(
                                "ImportBookHandler",
                                "prepareForImport: keep original title, parsedTitle=$parsedTitle, currentTitle=$finalTitle, importBookSource=$importBookSource"
                            )
                        } else {
                            importPrepareResultData.title = parsedTitle
                        }
                        // 作者
                        if (parsedAuthor.isNotBlank()) {
                            // A non-blank parsed author replaces the given one, whatever the
                            // source.
                            importPrepareResultData.author = parsedAuthor
                        }
                        // 封面
                        if (coverLocalPath.isNotBlank()) {
                            // A saved cover sets coverFilePath; createImportBook prefers it over
                            // the cover passed in.
                            importPrepareResultData.coverFilePath = coverLocalPath
                        }

                        emit(importPrepareProcessData)
                    }

                    Logger.i("ImportBookHandler", "prepareForImport step 4 completed: parse success")
                }
            }

            // Complete is emitted only after all four steps have finished.
            importPrepareProcessData.importPrepareState = ImportPrepareState.Complete
            emit(importPrepareProcessData)

        } catch (e: Exception) {
            // Cancellation propagates; any other exception in the steps ends the flow with Failure
            // on the same instance instead of propagating to the collector.
            if (e is CancellationException) throw e
            // Any non-cancellation exception from the steps, for example from copying or parsing,
            // ends the flow with Failure instead of being thrown to the collector.
            Logger.e("ImportBookHandler", "prepareForImport: e=${Log.getStackTraceString(e)}")
            importPrepareProcessData.importPrepareState = ImportPrepareState.Failure(e)
            emit(importPrepareProcessData)
        } finally {
            // Runs after success, failure, early return and cancellation alike.
            Logger.i("ImportBookHandler", "========== prepareForImport end ==========")
        }
    }

    /** Md5 of each book whose import is running, by book id. */
    private val importingJobs = ConcurrentHashMap<String, String>()
    /**
     * Holds no replay, so a subscriber sees only events sent after it subscribed. tryEmit never
     * suspends: with 64 events buffered, the oldest is dropped. Events sent while no subscriber
     * exists are lost.
     */
    private val uploadProgressEventFlow =
        MutableSharedFlow<UploadProgressEvent>(extraBufferCapacity = 64, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /**
     * The book id is "local_" plus the md5, so md5 "abc" gives "local_abc". A blank md5 falls back
     * to the current time in milliseconds.
     */
    override fun createImportBook(resultData: ImportPrepareResultData, isNotMemberLogin: Boolean): Book {
        val now = currentTimeMillisProvider()
        // Guests get GuestComplete and never wait for an upload; signed-in users get Waiting. The
        // book starts as LOCAL_ONLY.
        return Book(
            bookType = BookType.NORMAL,
            bookId = "local_${resultData.md5.ifBlank { now.toString() }}",
            title = resultData.title.ifBlank { resultData.name.substringBeforeLast('.') },
            author = resultData.author,
            cover = resultData.coverFilePath.ifBlank { resultData.cover },
            sourceFilePath = resultData.localFilePath,
            sourceFileType = BookFileType.fromExtension(resultData.extension),
            sourceFileMd5 = resultData.md5,
            createdAtMillis = now,
            updatedAtMillis = now,
            orderTimeMillis = now,
            localFilePath = resultData.localFilePath,
            importState = if (isNotMemberLogin) ImportState.GuestComplete else ImportState.Waiting,
            thirdPartyBookUrlMd5 = resultData.thirdPartyBookUrlMd5.orEmpty(),
            bookSource = resultData.bookSource,
            submittedFileName = resultData.submittedFileName,
            bookSyncState = BookSyncState.LOCAL_ONLY,
        )
    }

    /** Uploads the file in chunks, then adds it to the shelf on the server. */
    override fun importBook(bookId: String, resultData: ImportPrepareResultData): Flow<ImportProcessData> {
        // The id is claimed when the flow is built, not when it is collected. A second call for
        // the same book id throws AlreadyImportingException even if the first flow has not started
        // yet.
        if (importingJobs.putIfAbsent(bookId, resultData.md5) != null) throw AlreadyImportingException(bookId)
        // onStart writes the entry again and onCompletion removes it. The id stays busy until the
        // flow ends, whether by completion, error or cancellation.
        return flow {
            // The first emission marks the Metadata step, before any upload request is built.
            emit(ImportProcessData(ImportState.Importing, UploadStep.Metadata))
            // The md5 serves as the upload uuid and the book id as the business id. When create
            // returns null, the flow emits a single Failed state for the File step and ends.
            val request = UploadRequest.create(
                uuid = resultData.md5, filePath = resultData.localFilePath, fileName = resultData.submittedFileName,
                fileExtension = resultData.extension, fileSize = resultData.size, bizId = bookId,
                chunkSize = resultData.chunkSize,
            ) ?: return@flow emit(ImportProcessData(ImportState.Failed("invalid file size ${resultData.size}"), UploadStep.File))
            // Each Progress is sent both to the shared event flow and to this flow. Succeeded
            // hands the file id to bind, and the bind result is mirrored to the event flow with
            // its own progress and state. Any other state is ignored.
            fileUploadBus.upload(request).collect { state ->
                when (state) {
                    is UploadState.Progress -> {
                        // tryEmit is used so that a slow event subscriber can never hold up the
                        // upload.
                        uploadProgressEventFlow.tryEmit(UploadProgressEvent(bookId, state.percent, ImportState.Importing))
                        emit(ImportProcessData(ImportState.Importing, UploadStep.File, state.percent))
                    }
                    is UploadState.Failed -> {
                        // Failed reports 0 progress and the exception's message, or an empty
                        // string when there is none.
                        uploadProgressEventFlow.tryEmit(UploadProgressEvent(bookId, 0, ImportState.Failed(state.exception.message.orEmpty())))
                        emit(ImportProcessData(ImportState.Failed(state.exception.message.orEmpty()), UploadStep.File))
                    }
                    // The end of the upload, once the file is on the shelf (or not), for those waiting on it.
                    is UploadState.Succeeded -> emit(bind(state.fileId, resultData).also { uploadProgressEventFlow.tryEmit(UploadProgressEvent(bookId, it.progress, it.importState)) })
                    else -> Unit
                }
            }
        }.onStart { importingJobs[bookId] = resultData.md5 }.onCompletion { importingJobs.remove(bookId) }
    }

    /**
     * Adds the uploaded file to the shelf and turns the server reply into the final import state.
     * Every outcome, including failure, comes back as an ImportProcessData at the Bind step.
     */
    private suspend fun bind(fileId: String, resultData: ImportPrepareResultData): ImportProcessData {
        // No add request for this source gives Failed without calling the API.
        val request = AddBookRequest.createAddBookRequest(resultData.bookSource, listOf(fileId), resultData.title)
            ?: return ImportProcessData(ImportState.Failed("no add request for ${resultData.bookSource}"), UploadStep.Bind)
        return when (val result = bookApiDataSource.addBook(request)) {
            is Result.Success -> result.data.firstOrNull()?.let {
                val added = it.toBook(BookType.NORMAL, resultData.thirdPartyBookUrlMd5, resultData.bookSource)
                ImportProcessData(ImportState.Complete, UploadStep.Bind, 100, added)
            } ?: ImportProcessData(ImportState.Failed("no book added"), UploadStep.Bind)
            else -> ImportProcessData(ImportState.Failed("add book failed: $result"), UploadStep.Bind)
        }
    }

    /**
     * Rebuilds import data from a stored Book so that an earlier import can be started again. It
     * prefers localFilePath and falls back to sourceFilePath.
     */
    override fun getImportPrepareResultDataByPath(book: Book): ImportPrepareResultData? {
        val file = File(book.localFilePath.ifBlank { book.sourceFilePath })
        // Returns null when the path is not an existing regular file, or when its size yields no
        // chunk count.
        if (!file.isFile) return null
        val chunkSize = 1048576L
        val totalChunks = FileNameUtils.calculateChunkCount(file.length(), chunkSize) ?: return null
        // The size and extension come from the file on disk, while the md5, title and cover come
        // from the stored book.
        return ImportPrepareResultData(
            bookSource = book.bookSource, name = book.submittedFileName ?: file.name, extension = file.extension,
            size = file.length(), md5 = book.sourceFileMd5, chunkSize = chunkSize, totalChunks = totalChunks.toInt(),
            title = book.title, author = book.author, cover = book.cover,
            thirdPartyBookUrlMd5 = book.thirdPartyBookUrlMd5, localFilePath = file.absolutePath,
        )
    }

    /**
     * An empty md5 is never reported as importing. Otherwise every running import's md5 is
     * checked.
     */
    override fun isBookImportingByMd5(md5: String): Boolean = md5.isNotEmpty() && importingJobs.containsValue(md5)

    /**
     * True from the moment importBook is called for this id until its flow ends.
     */
    override fun containsImportingJobs(bookId: String): Boolean = importingJobs.containsKey(bookId)

    /** Forgets the running imports; their flows end with their collectors. */
    override fun cancelAllImportJobs() = importingJobs.clear()

    /**
     * Exposed as a read-only SharedFlow, so only this handler can emit progress events.
     */
    override fun getUploadProgressEventFlow(): SharedFlow<UploadProgressEvent> = uploadProgressEventFlow

}
