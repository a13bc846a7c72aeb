/*
 * Connects the app's repositories to the reader module and opens books in it. An open request
 * looks up the stored book. If it has a local file it goes straight to the reader; otherwise it
 * goes through a loading screen that opens the reader once the book is loaded. The chosen book is
 * held in one state flow, and the note, bookmark and book-info streams all follow it, so each
 * change of book switches them to the new book id. Notes become highlights only through a locator
 * provider set from outside, and init() hands the reader its server settings and ids.
 */
package com.solviria.app.moduleaccessor.reader

import android.content.Context
import android.util.Log
import com.blankj.utilcode.util.UriUtils
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.network.sse.SseManager
import com.solviria.app.core.preference.CoreAppPreference
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.core.utils.createMutableSharedFlow
import com.solviria.app.data.manager.DomainManager
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.importing.ImportState
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.mapper.toReaderBookFileType
import com.solviria.app.data.model.mapper.toReaderBookmark
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.bookmark.IBookmarkRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.conversion.IConversationRepository
import com.solviria.app.data.repository.entitlements.IEntitlementsRepository
import com.solviria.app.data.repository.note.INoteRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.share.IShareRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.isNonBlankPath
import com.solviria.app.moduleaccessor.reader.communicator.AppConfigCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ConversationCommunicator
import com.solviria.app.moduleaccessor.reader.communicator.ReadingStatCommunicator
import com.solviria.app.moduleaccessor.reader.share.ShareCommunicator
import com.solviria.app.page.book.loading.BookLoadingActivity
import com.solviria.app.page.debug.TtsServerConfig
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderState
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.communicator.BookCommunicator
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.tts.ReaderTtsEndpointHelper
import com.solviria.app.reader.tts.TtsEndpoint
import app.reader.repository.HighlightRepository
import highlightmapper.createHighlight
import highlightmapper.toHighlightStyle
import com.solviria.app.reader.LocatorSource
import app.reader.highlight.Highlight
import imageconfig.ImageEndpointConfig
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.launch
import logging.Logger
import navigation.ComposeRoute
import navigation.launchRoute
import network.RetrofitClient
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import readermodel.UploadProgressEvent2

/**
 * readingBookInfoState is the hub: notes and bookmarks are looked up by its book id, with an empty
 * id passed when no book is chosen. The bookmark and upload flows are shared eagerly in the
 * application scope with shareIn's default replay of zero, so a subscriber sees only values
 * emitted after it subscribes.
 */
class ReaderModuleAccessor(
    private val appContext: Context,
    private val retrofitClient: RetrofitClient,
    private val applicationScope: CoroutineScope,
    internal val userRepository: IUserRepository,
    internal val bookRepository: IBookRepository,
    private val noteRepository: INoteRepository,
    internal val bookmarkRepository: IBookmarkRepository,
    internal val appConfigRepository: AppConfigRepository,
    private val shareRepository: IShareRepository,
    private val readingStatRepository: IReadingStatRepository,
    internal val entitlementsRepository: IEntitlementsRepository,
    private val coreAppPreference: CoreAppPreference,
    conversationRepository: IConversationRepository,
    sseManager: SseManager,
    internal val currentTimeMillisProvider: () -> Long,
    private val multiRoleRepositoryProvider: () -> MultiRoleRepository,
    private val readerBookStateRepositoryProvider: () -> BookStateRepository
) : IReaderModuleAccessor {

    companion object {

        /**
         * Turns the path into a Uri and asks the reader for its publication. Any exception is
         * logged and becomes null, including the one thrown by !! when no Uri comes back.
         */
        suspend fun getPublication(localFilePath: String): Publication? {
            return try {
                val file = File(localFilePath)
                val uri = UriUtils.file2Uri(file)
                Reader.getPublication(uri!!)
            } catch (e: Exception) {
                Logger.e("ReaderModuleAccessor", "getPublication: e=${Log.getStackTraceString(e)}")
                null
            }
        }

        /**
         * Works like getPublication but uses the reader's converted-publication call, and also
         * returns null on failure.
         */
        suspend fun getConvertedPublication(localFilePath: String): Publication? {
            return try {
                val file = File(localFilePath)
                val uri = UriUtils.file2Uri(file)
                Reader.getConvertedPublication(uri!!)
            } catch (e: Exception) {
                Logger.e("ReaderModuleAccessor", "getConvertedPublication: e=${Log.getStackTraceString(e)}")
                null
            }
        }
    }

    // 目前是否选中了一本正在读的书
    internal val readingBookInfoState = MutableStateFlow<ReadingBookInfo?>(null)

    // 本地笔记列表
    private val notesFlow = readingBookInfoState
        .map { bookInfo -> bookInfo?.bookId }
        .distinctUntilChanged()
        .flatMapLatest { bookId -> noteRepository.getNoteListFlow(bookId ?: "") }

    // 所有笔记转换成Highlight，给Reader展示
    internal val highlightsMutableFlow: MutableStateFlow<List<Highlight>> = MutableStateFlow(emptyList())

    // 书签列表
    internal val bookmarksFlow: SharedFlow<List<ReaderBookmark>> = readingBookInfoState
        .map { bookInfo -> bookInfo?.bookId }
        .distinctUntilChanged()
        .flatMapLatest { bookId -> bookmarkRepository.getBookmarkListFlow(bookId ?: "") }
        .map { bookmarkList -> bookmarkList.map { bookmark -> bookmark.toReaderBookmark() } }
        .shareIn(
            scope = applicationScope,
            started = SharingStarted.Eagerly
        )

    // Upload progress of books, mapped for the reader
    internal val uploadProgressFlow: SharedFlow<UploadProgressEvent2> =
        bookRepository.uploadProgressEventFlow
            .map { event -> UploadProgressEvent2(event.bookId, mapImportState(event.importState)) }
            .shareIn(
                scope = applicationScope,
                started = SharingStarted.Eagerly
            )

    /**
     * Holds the path of the book last handed to the reader. It is set in setCurrentFileAndBook,
     * read through getCurrentFilePath, and stays empty until a book is opened.
     */
    private var currentFilePath = ""

    /**
     * This is set from outside. While it is null every note maps to no highlight, so the highlight
     * list stays empty.
     */
    internal var locatorProvider: HighlightRepository.LocatorProvider? = null
    /**
     * Cleared at each open request and set through setNavigationCallback.
     */
    internal var navigationCallback: (() -> Unit)? = null

    /**
     * Runs after the fields above, so the flows it collects already exist. highlightsFlow is a
     * getter over highlightsMutableFlow and needs no earlier initialization.
     */
    init {
        val bookCommunicator = ReaderModuleAccessorBookCommunicator(this)

        // collectLatest drops the conversion of an older note list when a newer one arrives, so
        // only the latest list's highlights are emitted.
        applicationScope.launch {
            notesFlow.collectLatest { noteList ->
                highlightsFlow.emit(toHighlights(noteList))
            }
        }

        val conversationCommunicator = ConversationCommunicator(conversationRepository, sseManager)
        val shareCommunicator = ShareCommunicator(shareRepository)
        val readerConfigCommunicator =
            AppConfigCommunicator(appContext, applicationScope, appConfigRepository)
        val readingStatCommunicator =
            ReadingStatCommunicator(userRepository, readingStatRepository)
        val noteCommunicator = NoteCommunicator(this, bookCommunicator)
        val bookmarkCommunicator = BookmarkCallback(this, bookCommunicator)

        // The note and bookmark communicators take the accessor and the book communicator, so all
        // are built first and then handed to the reader together.
        Reader.setCommunicators(
            ReaderRepositoriesImpl(
                bookCommunicator, noteCommunicator, bookmarkCommunicator, conversationCommunicator,
                shareCommunicator, readerConfigCommunicator, readingStatCommunicator, this
            )
        )

        applicationScope.launch {
            // A new ReadProgressCollector is made for each location the reader reports.
            Reader.locatorFlow.collect { progress ->
                ReadProgressCollector(this@ReaderModuleAccessor).emit(progress)
            }
        }
        applicationScope.launch {
            // A new TtsProgressCollector is likewise made for each read-aloud position.
            Reader.positionFlow.collect { ttsProgress ->
                TtsProgressCollector(this@ReaderModuleAccessor).emit(ttsProgress)
            }
        }
        applicationScope.launch {
            ReaderTtsEndpointHelper.refresh()
        }
        // Current book changes
        applicationScope.launch {
            // Only an update for the book now open refreshes its info; updates to other books are
            // ignored.
            bookRepository.getUpdateBookFlow().collect { book ->
                if (book.bookId == readingBookInfoState.value?.bookId) {
                    updateBookInfo(book)
                }
            }
        }
        // Book list changes
        applicationScope.launch {
            bookRepository.getAllDisplayBookListWrapperFlow().collect {
                // With no book open, each list change is skipped. Otherwise the open book is read
                // again from the repository, and nothing happens if it is no longer found.
                val currentBookId = readingBookInfoState.value?.bookId ?: return@collect
                bookRepository.getBookById(currentBookId)?.let { updateBookInfo(it) }
            }
        }
        // Login type changes
        applicationScope.launch {
            userRepository.getLoginTypeFlow().collect {
                // Every emission of the login type clears the reader session.
                Reader.clearSession()
            }
        }
    }

    /**
     * Picks how the reader finds its TTS server, then starts the reader with the user's reader id,
     * the app UUID and the image URL, and finally sets up the endpoint helper.
     */
    suspend fun init() {
        val configName = coreAppPreference.getTtsServerConfig()
        val config = TtsServerConfig.from(configName)
        Logger.d("ReaderModuleAccessor", "init: configName=$configName, config=$config")
        val ttsServerHostProvider: () -> String
        val ttsServerPortProvider: () -> Int
        when (config) {
            TtsServerConfig.NONE -> {
                // These providers read DomainManager at each call, so later domain changes reach
                // the reader.
                ttsServerHostProvider = { DomainManager.getTtsServerHost() }
                ttsServerPortProvider = { DomainManager.getTtsServerPort() }
            }

            TtsServerConfig.WULANCHABU -> {
                // Preset configs supply their own fixed host and port.
                ttsServerHostProvider = { config.host!! }
                ttsServerPortProvider = { config.port!! }
            }

            TtsServerConfig.AUDIO -> {
                ttsServerHostProvider = { config.host!! }
                ttsServerPortProvider = { config.port!! }
            }

            TtsServerConfig.CUSTOM -> {
                // Custom values are read once here. A missing or non-numeric port, such as "80a",
                // falls back to 8000.
                val customHost = coreAppPreference.getTtsServerCustomHost() ?: ""
                val customPort = coreAppPreference.getTtsServerCustomPort()?.toIntOrNull() ?: 8000
                ttsServerHostProvider = { customHost }
                ttsServerPortProvider = { customPort }
            }
        }
        // The reader id comes from the signed-in user, else from the guest, else it is an empty
        // string.
        Reader.init(
            retrofitClient = retrofitClient,
            readerId = userRepository.getUserInfo()?.readerId ?: userRepository.getGuestUserInfo()?.readerId ?: "",
            uuid = appConfigRepository.getOrGenerateUUID(),
            imageUrl = ImageEndpointConfig.get().imageUrl,
            ttsServerHostProvider = ttsServerHostProvider,
            ttsServerPortProvider = ttsServerPortProvider,
            ttsServerPathProvider = { DomainManager.getTtsServerPath() },
            currentTimeMillisProvider = currentTimeMillisProvider,
            multiRoleRepositoryProvider = multiRoleRepositoryProvider,
            readerBookStateRepositoryProvider = readerBookStateRepositoryProvider
        )
        ReaderTtsEndpointHelper.configure(
            regionEndpointsProvider = {
                DomainManager.getTtsEndpoints().map { ep ->
                    TtsEndpoint(ep.host, ep.port, ep.weight)
                }
            },
            cooldownSecondsProvider = TtsCooldownSecondsProvider(DomainManager),
            baseUrlProvider = BaseUrlProvider(DomainManager)
        )
        // Debug mode is on for any config other than NONE.
        ReaderTtsEndpointHelper.setDebugMode(
            config != TtsServerConfig.NONE
        )
    }

    /**
     * Builds a one-line summary of an open request for the log.
     */
    private fun buildOpenLogMessage(
        param: IReaderModuleAccessor.ReaderOpenRequest,
        localFilePath: String?,
        progressJson: String?,
        ttsProgressJson: String?,
        openConfig: OpenConfig
    ): String {
        return "bookId=${param.bookId}, hasLocalFile=${localFilePath.isNonBlankPath()}, " +
                "bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, " +
                "fadeInOut=${openConfig.fadeInOut}, hasProgress=${progressJson}, " +
                "hasTtsProgress=${ttsProgressJson}, fromNote=${param.note != null}"
    }

    /**
     * For example, bookId "b1" gives "reader_b1_" followed by the first eight characters of a
     * random UUID, so repeated opens of one book get distinct ids.
     */
    private fun generateTraceId(bookId: String): String {
        return "reader_${bookId}_${UUID.randomUUID().toString().take(8)}"
    }

    private fun mapImportState(importState: ImportState): ReaderState {
        // The when is an expression, so it must cover every ImportState. GuestComplete maps to
        // Stopped, and Failed keeps its message.
        return when (importState) {
            ImportState.Idle -> ReaderState.Idle
            ImportState.Importing -> ReaderState.Starting
            ImportState.Complete -> ReaderState.Finished
            is ImportState.Failed -> ReaderState.Failed(importState.msg)
            ImportState.GuestComplete -> ReaderState.Stopped
            ImportState.Waiting -> ReaderState.Waiting
        }
    }

    private fun buildBookLoadingRoute(
        bookId: String,
        openConfig: OpenConfig
    ): ComposeRoute {
        // The loading screen calls back with the loaded book, which then opens in the reader with
        // the same open settings.
        return BookLoadingActivity.createRoute(bookId) { book ->
            navigateToLoadedBook(book, openConfig)
        }
    }

    /**
     * Returns a copy of the note carrying the id of the book open now. With no book open it logs
     * and returns null.
     */
    internal fun adjustNoteBookId(invokeFunName: String, note: Note): Note? {
        val bookId = readingBookInfoState.value?.bookId
        if (!bookId.isNullOrEmpty()) {
            return note.copy(bookId = bookId)
        }
        Logger.e("ReaderModuleAccessor", "getNoteWithAdjustBookId: bookId is null or empty, invokeFunName=$invokeFunName")
        return null
    }

    /**
     * Only notes with NORMAL status are shown. A note whose CFI or locator cannot be resolved is
     * dropped from the list.
     */
    private fun toHighlights(noteList: List<Note>): List<Highlight> {
        return noteList
            .filter { it.status == NoteStatus.NORMAL }
            .mapNotNull { toHighlight(it) }
    }

    /**
     * Opens from a Context, launching the loading route there when the file is not local.
     */
    override fun openReader(
        context: Context,
        param: IReaderModuleAccessor.ReaderOpenRequest
    ) {
        openReaderInternal(param) { bookId, openConfig ->
            launchRoute(buildBookLoadingRoute(bookId, openConfig), context)
        }
    }

    /**
     * Works like openReader, but the loading route goes through the view model's navigation.
     */
    override fun openReaderFromViewModel(
        viewModel: BaseViewModel,
        param: IReaderModuleAccessor.ReaderOpenRequest
    ) {
        openReaderInternal(param) { bookId, openConfig ->
            viewModel.navigate(buildBookLoadingRoute(bookId, openConfig))
        }
    }

    override fun clearSession() {
        Logger.d("ReaderModuleAccessor", "clearSession")
        Reader.clearSession()
    }

    /**
     * Reads the saved reading and read-aloud progress from the stored book, builds the open
     * settings, then picks the reader or the loading screen. An unknown book id is only logged,
     * and nothing opens.
     */
    private fun openReaderInternal(
        param: IReaderModuleAccessor.ReaderOpenRequest,
        navigateToBookLoadingActivity: (String, OpenConfig) -> Unit
    ) {
        val bookId = param.bookId
        val traceId = generateTraceId(bookId)
        val foundBook = bookRepository.getBookById(bookId)
        if (foundBook == null) {
            Logger.i(
                "ReaderModuleAccessor",
                "openReader start: traceId=$traceId, bookId=$bookId, foundBook=false"
            )
            return
        }
        val localFilePath = foundBook.localFilePath
        val progressJson = foundBook.progress
        val ttsProgressJson = foundBook.ttsProgress
        // A callback left from an earlier open is dropped before this one starts.
        navigationCallback = null
        val openConfig =
            buildOpenConfig(param, progressJson, localFilePath, ttsProgressJson)
        Logger.i(
            "ReaderModuleAccessor",
            "openReader start: traceId=$traceId, ${buildOpenLogMessage(param, localFilePath, progressJson, ttsProgressJson, openConfig)}"
        )
        // A non-blank local path goes straight to the reader; otherwise the file is loaded first.
        if (localFilePath.isNonBlankPath()) {
            Logger.i(
                "ReaderModuleAccessor",
                "openReader route: traceId=$traceId, bookId=$bookId, route=reader"
            )
            navigateToReaderPage(localFilePath, foundBook, openConfig, traceId)
        } else {
            Logger.i(
                "ReaderModuleAccessor",
                "openReader route: traceId=$traceId, bookId=$bookId, route=loading"
            )
            navigateToBookLoadingActivity(bookId, openConfig)
        }
    }

    /**
     * Uses the path from the loaded book rather than the one known at request time, turns on the
     * fade, and logs under a new trace id.
     */
    private fun navigateToLoadedBook(book: Book, openConfig: OpenConfig) {
        val localFilePath = book.localFilePath
        navigateToReaderPage(
            localFilePath = localFilePath,
            book = book,
            openConfig = openConfig.copy(bookFilePath = localFilePath, fadeInOut = true),
            traceId = generateTraceId(book.bookId)
        )
    }

    /**
     * Needs a current activity. Without one it returns at once, and the open book is not changed.
     */
    private fun navigateToReaderPage(
        localFilePath: String,
        book: Book,
        openConfig: OpenConfig,
        traceId: String
    ) {
        val activity = ActivityRegistry.getCurrentActivity()
        if (activity == null) return
        val uri = try {
            UriUtils.file2Uri(File(localFilePath))
        } catch (e: Exception) {
            Logger.e(
                "ReaderModuleAccessor",
                "navigateToReaderPage: e=${Log.getStackTraceString(e)}"
            )
            null
        }
        // The open book is set before the Uri check. When the Uri cannot be built, the book is
        // still marked open but the reader does not start.
        setCurrentFileAndBook(localFilePath, book)
        if (uri != null) {
            Logger.i(
                "ReaderModuleAccessor",
                "openReader launch: traceId=$traceId, bookId=${book.bookId}, bookFilePath=${openConfig.bookFilePath}, autoStartTts=${openConfig.autoStartTts}, fadeInOut=${openConfig.fadeInOut}, fromNote=${openConfig.secondaryLocatorSource != null}, hasTtsProgress=${openConfig.initTtsProgressLocatorSource != null}"
            )
            Reader.startReader(activity, uri, openConfig)
        }
    }

    /**
     * The checks run in order. A missing locator provider returns null at once without a log, then
     * the CFI is parsed, then it is turned into a locator.
     */
    private fun toHighlight(note: Note): Highlight? {
        val completeCfi = note.completeCfi
        val locatorProviderSnapshot = locatorProvider ?: return null
        val parsedCfi = CFIUtil.parse(completeCfi)
        if (parsedCfi == null) {
            Logger.d("ReaderModuleAccessor", "noteListFlow: parsedCfi is null, completeCfi=$completeCfi")
            return null
        }
        // The run block logs and yields null, and the elvis after it then returns null from the
        // method.
        val locator =
            locatorProviderSnapshot.toLocator(parsedCfi) ?: run {
                Logger.d("ReaderModuleAccessor", "noteListFlow: locator is null, completeCfi=$completeCfi")
                null
            }
                ?: return null
        return createHighlight(note, parsedCfi, locator)
    }

    /**
     * The old book's highlights are cleared with an empty list, so the reader does not show them
     * against the new book; at once, before the new book's notes come. The same book's notes are
     * not sent again, so a reopened book keeps them.
     */
    private fun setCurrentFileAndBook(filePath: String, book: Book) {
        currentFilePath = filePath
        if (readingBookInfoState.value?.bookId != book.bookId) updateHighlightList(emptyList())
        updateReadingBookInfo(book)
    }

    private fun updateHighlightList(list: List<Highlight>) {
        // Assigning the state flow's value replaces the whole list. An equal list does not reach
        // collectors again.
        highlightsFlow.value = list
    }


    /**
     * Used when a book is opened. It builds the reader's view of the book and makes it the open
     * book.
     */
    private fun updateReadingBookInfo(book: Book) {
        setReadingBookInfo(
            ReadingBookInfo(
                bookId = book.bookId,
                author = book.author,
                title = book.title,
                importState = book.importState.let(::mapImportState),
                bookCover = book.cover,
                type = book.sourceFileType.toReaderBookFileType(),
                isBookIdNative = book.isLocalOnlyBook,
                localFilePath = book.localFilePath
            )
        )
    }

    /**
     * Setting null first makes the value change even when the new info equals the old, which
     * assigning an equal value alone would not. A collector that misses the null still sees no
     * change.
     */
    private fun setReadingBookInfo(newReadingBookInfo: ReadingBookInfo) {
        // 先置为null，再设置新的书籍信息
        readingBookInfoState.value = null
        readingBookInfoState.value = newReadingBookInfo
    }

    /**
     * Builds the same fields as updateReadingBookInfo. It is used when the repository reports a
     * change to the open book.
     */
    private fun updateBookInfo(book: Book) {
        setReadingBookInfo(
            ReadingBookInfo(
                bookId = book.bookId,
                author = book.author,
                title = book.title,
                bookCover = book.cover,
                importState = book.importState.let(::mapImportState),
                type = book.sourceFileType.toReaderBookFileType(),
                isBookIdNative = book.isLocalOnlyBook,
                localFilePath = book.localFilePath
            )
        )
    }

    // What the accessor's collectors and communicators read of it.
    internal fun getNoteRepository(): INoteRepository = noteRepository

    /**
     * The internal property bookmarkRepository already has a JVM getter with this name, so this
     * function takes another JVM name. getUserRepository below is renamed for the same reason.
     */
    @JvmName("getBookmarkRepositoryFn")
    internal fun getBookmarkRepository(): IBookmarkRepository = bookmarkRepository

    @JvmName("getUserRepositoryFn")
    internal fun getUserRepository(): IUserRepository = userRepository

    internal fun getApplicationScope(): CoroutineScope = applicationScope

    internal fun getCurrentFilePath(): String = currentFilePath

    /**
     * Renamed for the JVM for the same reason, since the internal var navigationCallback has a
     * setter of this name.
     */
    @JvmName("setNavigationCallbackFn")
    internal fun setNavigationCallback(callback: (() -> Unit)?) {
        navigationCallback = callback
    }

    /** The reader's highlights, read and written under both names. */
    private val highlightsFlow: MutableStateFlow<List<Highlight>> get() = highlightsMutableFlow

    /**
     * Both toHighlightsOf and noteListToHighlightList give the same result as toHighlights, so
     * they share its status filter and locator rules.
     */
    internal fun toHighlightsOf(noteList: List<Note>): List<Highlight> = toHighlights(noteList)

    internal fun noteListToHighlightList(noteList: List<Note>): List<Highlight> = toHighlights(noteList)

    /**
     * Calls updateBookInfo, so it too passes the open book through null before setting it.
     */
    internal fun updateBookInfoStatic(book: Book) = updateBookInfo(book)

    /** The reader's open settings: the saved reading and read-aloud places, and the note to show. */
    private fun buildOpenConfig(
        param: IReaderModuleAccessor.ReaderOpenRequest,
        progressJson: String?,
        localFilePath: String,
        ttsProgressJson: String?
    ): OpenConfig = OpenConfig(
        bookId = param.bookId,
        bookFilePath = localFilePath,
        autoStartTts = param.autoStartTts,
        initLocatorSource = progressJson?.takeIf { it.isNotBlank() }?.let { LocatorSource.ProgressJson(it) },
        secondaryLocatorSource = param.note?.let {
            // Opening from a note adds it as a second place to show beside the saved progress.
            // Blank progress strings, such as "  ", give no locator source, and forceTtsMode is
            // passed on as the progress type.
            LocatorSource.Highlight(it.id, it.type.toHighlightStyle(), it.completeCfi, it.originalText)
        },
        initTtsProgressLocatorSource = ttsProgressJson?.takeIf { it.isNotBlank() }?.let { LocatorSource.TtsProgressJson(it) },
        useProgressType = param.forceTtsMode,
    )
}
