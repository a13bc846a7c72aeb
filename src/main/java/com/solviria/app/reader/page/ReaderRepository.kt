/*
 * Keeps the book the reader screen last opened, along with its URI and file path, and serves the
 * font, voice and error-report data around it. Opening runs in two steps: the URI is retrieved as
 * an asset, and the asset is opened as a publication. The publication's profile then decides which
 * init data is built, and that data is stored as the current book. Server calls go through one
 * wrapper that turns every response or exception into a Result. Voices fetched from the server are
 * kept in memory and in the preferences.
 */
package com.solviria.app.reader.page

import android.app.Application
import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.OpenFailure
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReaderPublicationOpener
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.page.bean.BookFormat
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.core.network.ApiResponse
import ek.ErrorReportRequest
import ek.ReaderApi
import com.solviria.app.reader.preference.ReaderPreference
import palette.ColorPalette
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import notes.ReaderNote
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.toUrl
import reader.session.EpubReaderInit
import reader.session.NativeInitData
import reader.session.NovelPublication
import reader.session.ReaderInitData
import java.io.File
import com.solviria.app.reader.preference.AndroidTtsPreferencesFactory
import com.solviria.app.reader.preference.readerDataStore
import com.solviria.app.reader.preference.navigatorPreferencesDataStore
import com.solviria.app.reader.preference.PdfiumPreferencesFactory
import com.solviria.app.reader.tts.remotetts.RemoteTtsEngineProvider
import org.readium.navigator.media.tts.TtsNavigatorFactory
import reader.session.TtsInitData

/** The open book of the reader screen, its files, fonts, voices and error reports. */
object ReaderRepository {
    /**
     * Built on first use. Its asset retriever and publication opener are the two stages of
     * resolvePublication.
     */
    private val opener by lazy { ReaderPublicationOpener(getMediaServiceApp()) }
    /**
     * Null when Reader has no Retrofit client; fetching voices then yields an error instead of a
     * call.
     */
    private val voiceDataSource by lazy { Reader.getRetrofitClient()?.let { VoiceApiDataSource(it) } }

    val mediaService: MediaServiceFacade by lazy { MediaServiceFacade(getMediaServiceApp()) }

    /**
     * These three are set together by doOpenEntry and cleared together by removeBook, so they
     * always describe the same book, the last one opened successfully.
     */
    private var readerInitData: ReaderInitData? = null
    private var cachedUri: Uri? = null
    private var cachedBookFilePath: String? = null
    /**
     * Replaced only by a successful server fetch; a failed fetch leaves the previous list.
     */
    private var remoteVoices: List<RemoteVoice> = emptyList()
    private val fonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    private val items = MutableStateFlow<List<Any>>(emptyList())

    fun getMediaServiceApp(): Application = BaseApp.instance
    fun getReaderInitData(): ReaderInitData? = readerInitData
    fun getCachedUri(): Uri? = cachedUri
    fun getCachedBookFilePath(): String? = cachedBookFilePath
    fun itemsFlow(): StateFlow<List<Any>> = items
    fun getFontFlow(): StateFlow<List<ReaderFont>> = fonts
    fun getCurrentBookFlow(): StateFlow<ReadingBookInfo?>? = Reader.getSession()?.bookRepository?.bookStateFlow
    /**
     * Same flow as getCurrentBookFlow, and null while Reader has no session.
     */
    fun getBookStateFlow(): StateFlow<ReadingBookInfo?>? = getCurrentBookFlow()

    /** Opens [uri] and keeps it as the current book. */
    suspend fun openPublication(uri: Uri, config: OpenConfig?): Try<ReaderInitData, OpenFailure> =
        openWithTiming(uri, config)

    /**
     * A failure returns before any field changes, so the previously opened book stays cached. The
     * state is stored only after the init data is fully built.
     */
    suspend fun doOpenEntry(uri: Uri, openConfig: OpenConfig?): Try<ReaderInitData, OpenFailure> {
        val publication = when (val result = resolvePublication(uri)) {
            is Try.Failure -> return Try.failure(result.value)
            is Try.Success -> result.value
        }
        // The book opens at its saved reading place, when it has one.
        val location = openConfig?.initLocatorSource?.toLocator(publication)
        // The first matching profile wins. A publication that is neither EPUB nor PDF is opened as
        // native TXT, whatever its real file type.
        val init = when {
            publication.conformsTo(Publication.Profile.EPUB) ->
                EpubReaderInit(publication, location, ttsInitData(publication, openConfig), ReaderPreference.epubPreferencesManager())
            publication.conformsTo(Publication.Profile.PDF) -> NovelPublication(publication, location, ttsInitData(publication, openConfig),
                PdfiumPreferencesFactory(getMediaServiceApp().navigatorPreferencesDataStore).createPreferencesEditor("user_setting_preference_pdf"))
            else -> NativeInitData(publication, BookFormat.TXT, location, ttsInitData(publication, openConfig))
        }
        // The native page lays out with the kept text style.
        if (init is NativeInitData) ReaderPreference.loadNativeStyleInto(ColorPalette, null)
        readerInitData = init
        cachedUri = uri
        // Null when no config is given; removeBook compares against this value.
        cachedBookFilePath = openConfig?.bookFilePath
        return Try.success(init)
    }

    /**
     * A retrieval failure becomes WrappedFailure and an opening failure becomes SecondaryFailure,
     * so callers can tell which stage failed.
     */
    suspend fun resolvePublication(uri: Uri): Try<Publication, OpenFailure> {
        val asset = when (val result = opener.assetRetriever.retrieve(uri.toUrl()!!)) {
            is Try.Failure -> return Try.failure(OpenFailure.WrappedFailure(result.value))
            is Try.Success -> result.value
        }
        // Opening may not prompt the user for anything, so it can run without a screen to ask on.
        return when (val result = opener.publicationOpener.open(asset, allowUserInteraction = false)) {
            is Try.Failure -> Try.failure(OpenFailure.SecondaryFailure(result.value))
            is Try.Success -> Try.success(result.value)
        }
    }

    /** TXT and PDF files can be converted to EPUB. */
    fun isEpubConvertible(uri: Uri): Boolean =
        uri.lastPathSegment?.substringAfterLast('.', "")?.lowercase() in setOf("txt", "pdf")

    /** The converted EPUB sits beside its source under the same name. */
    fun getConvertedEpubUri(uri: Uri): Uri =
        uri.buildUpon().path(uri.path.orEmpty().replaceAfterLast(".", "epub")).build()

    /**
     * For example, /books/a.txt maps to /books/a.epub, and that file must exist on disk. A path
     * with no dot maps to itself, so this then checks the source file itself.
     */
    fun hasConvertedEpub(uri: Uri): Boolean =
        getConvertedEpubUri(uri).path?.let { File(it).exists() } == true

    /**
     * Prefers the converted EPUB when it already exists; otherwise the source is opened unchanged.
     */
    fun convertUri(uri: Uri): Uri = if (hasConvertedEpub(uri)) getConvertedEpubUri(uri) else uri

    /**
     * Clears the cached book only when filePath matches its path. Removing any other book leaves
     * the current state untouched.
     */
    fun removeBook(filePath: String) {
        if (cachedBookFilePath == filePath) {
            readerInitData = null
            cachedUri = null
            cachedBookFilePath = null
        }
    }

    /**
     * The built-in fonts, which the font list shows as the system fonts: the reader builds in none
     * (imported fonts are listed from their own preference).
     */
    suspend fun loadCachedFontList() {
        fonts.value = emptyList()
    }

    /**
     * Null without a client; apiCall turns that into an error Result.
     */
    private val readerApi by lazy { Reader.getRetrofitClient()?.create(ReaderApi::class.java) }

    suspend fun getFontConfigsFromServer(): Result<List<FontConfigItem>> = apiCall { it.getFontConfigs() }

    suspend fun getRemoteVoiceFromServerNew(): Result<List<RemoteVoice>> {
        // With no data source, the result is an error without any network call.
        val result = voiceDataSource?.getVoiceListNew() ?: Result.Error(IllegalStateException("no client"))
        // Kept in the preferences too: the next open lists them before the server answers, and the
        // multi-role config page offers them.
        if (result is Result.Success) remoteVoices = result.data.also { ReaderPreference.setRemoteVoiceList(it) }
        // The result is returned as received, whether success or error.
        return result
    }

    fun getRemoteVoices(): List<RemoteVoice> = remoteVoices

    /** The error types cached in the preferences. */
    suspend fun getReaderErrorTypes(): List<ReaderNote> = ReaderPreference.getErrorTypes()

    suspend fun submitErrorReport(request: ErrorReportRequest): Result<Any?> = apiCall { it.submitErrorReport(request) }

    /**
     * A response counts as success only when code is 0 and data is non-null. For example, code 0
     * with null data becomes an error carrying resp.message. A thrown exception, including a
     * missing client, becomes Result.Error.
     */
    private suspend fun <T> apiCall(call: suspend (ReaderApi) -> ApiResponse<T>): Result<T> = try {
        val api = readerApi ?: throw IllegalStateException("no client")
        val resp = call(api)
        if (resp.code == 0 && resp.data != null) Result.Success(resp.data) else Result.Error(Exception(resp.message))
    } catch (e: Exception) {
        Result.Error(e)
    }

    /** What read-aloud needs for [publication]: the system and remote voices' navigators and the kept speech settings. */
    private suspend fun ttsInitData(publication: Publication, openConfig: OpenConfig?): TtsInitData {
        val app = getMediaServiceApp()
        // A new remote engine provider is built on each open, with the user and device ids and the
        // host and port providers current at that moment.
        val remote = RemoteTtsEngineProvider(
            app, userId = Reader.getUserId(), deviceId = Reader.getDeviceId(),
            hostProvider = Reader.hostProvider, portProvider = Reader.portProvider,
        )
        // Holds two navigator factories for the same publication: the first for system voices, the
        // second backed by the remote engine. The speech settings editor is stored under "tts",
        // and the book id is null when no config is given.
        return TtsInitData(
            mediaService,
            TtsNavigatorFactory(app, publication),
            TtsNavigatorFactory(app, publication, remote),
            AndroidTtsPreferencesFactory(app.readerDataStore).createPreferencesEditor("tts"),
            publication.metadata.title,
            openConfig?.bookId,
        )
    }
}
