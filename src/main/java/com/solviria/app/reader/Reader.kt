/*
 * Holds the reader module's process-wide state in one singleton. The host app calls init or
 * initialize to store account ids, service-address providers and repository providers, then opens
 * books through openReader, which starts ReaderActivity with a marshalled OpenConfig. Publications
 * load through ReaderRepository, and a convertible book can be swapped for its converted file
 * according to ReaderPreference. Reading position, playback position, analytics, TTS state and
 * night mode are published as flows that screens collect. Configuration fields are plain vars
 * written without locking; only the preview-callback map is guarded by a lock.
 */
package com.solviria.app.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.extensions.setNightMode
import com.solviria.app.core.utils.ParcelUtils
import com.solviria.app.reader.manager.ResourcePrepareManager
import com.solviria.app.reader.manager.conversion.BookFormatConversionManager
import com.solviria.app.reader.manager.readingstat.ReadingStatManager
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.utils.ReaderUtils
import com.solviria.app.reader.data.bookstate.repository.BookStateRepository
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import com.solviria.app.reader.tts.manager.PlaybackState
import voice.VoiceCloneService
import app.service.ServiceLocator
import logging.Logger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import org.readium.r2.shared.util.getOrThrow
import app.reader.repository.ReaderRepositories
import com.solviria.app.reader.communicator.ReaderCommunicators
import analytics.AnalyticsData
import network.RetrofitClient
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.SharedFlow

@Suppress("MemberVisibilityCanBePrivate")
object Reader {

    private val LOG_TAG = "IReader"

    private var retrofitClient: RetrofitClient? = null
    private var userId: String? = null
    private var deviceId: String? = null
    private var useNewTtsConfigs: Boolean = false
    private var status: Int? = null

    /**
     * The default providers answer until initialize replaces them, and each is read on every call,
     * so a later initialize changes what existing callers see.
     */
    var hostProvider: () -> String = { defaultHost() }
    var portProvider: () -> Int = { defaultPort() }
    var baseUrlProvider: () -> String = { defaultBaseUrl() }; private set
    var currentTimeMillisProvider: () -> Long = System::currentTimeMillis; private set
    var multiRoleRepositoryProvider: (() -> MultiRoleRepository?)? = null; private set
    var readerBookStateRepositoryProvider: (() -> BookStateRepository?)? = null; private set
    /**
     * The getter is renamed on the JVM because a plain getSession getter would clash with the
     * explicit getSession() below; the same reason applies to the other JvmName renames in this
     * object.
     */
    @get:JvmName("sessionValue")
    var session: ReaderRepositories? = null
        private set
    private var enabled: Boolean = true

    /**
     * Created on first use. prepareResource launches work on it each time it runs, so it may run
     * initialize and preload more than once.
     */
    private val resourcePrepareManager: ResourcePrepareManager by lazy { ResourcePrepareManager() }
    val bookFormatConversionManager: BookFormatConversionManager by lazy { createBookFormatConversionManager() }
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later prepareResource
     * calls can still launch work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * replay = 1 hands a new collector the latest locator. A slow collector skips to the newest
     * one: tryEmit drops the oldest, never the place the reader is at now.
     */
    private val locatorChannel = MutableSharedFlow<Locator>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * Same buffering as the locator flow, but it also accepts null, so a collector can be told
     * there is no current position.
     */
    private val positionChannel = MutableSharedFlow<Locator?>(replay = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    private val mutableTtsState = MutableStateFlow<PlaybackState>(PlaybackState.Stopped)
    val ttsState: StateFlow<PlaybackState> = mutableTtsState.asStateFlow()
    /**
     * incrementAndGet on a counter starting at 0 makes the first id 1. Ids are never reused, so a
     * stale id passed to unregisterCallback cannot remove a newer callback.
     */
    private val callbackIds = AtomicInteger(0)
    /**
     * A linked map keeps insertion order, so stopAllPreviewPlayback calls the callbacks in the
     * order they were registered.
     */
    private val previewCallbacks = linkedMapOf<Int, () -> Unit>()
    /**
     * The clock lambda goes through currentTimeMillis on each call, so a provider installed after
     * this lazy creation still takes effect. The media service, by contrast, is read once when the
     * manager is built.
     */
    val readingStatManager: ReadingStatManager by lazy {
        ReadingStatManager(
            ReaderRepository.mediaService,
            currentTimeMillisProvider = { this.currentTimeMillis }
        )
    }
    val nightModeState = MutableStateFlow(false)
    private val currentTimeMillis: Long
        get() = currentTimeMillisProvider()
    /**
     * There is no replay. With no collector, tryEmit succeeds but the event is kept nowhere. With
     * collectors and 64 events already buffered, tryEmit returns false and emitAnalytics drops the
     * event instead of suspending.
     */
    private val analyticsChannel: MutableSharedFlow<AnalyticsData> =
        MutableSharedFlow(
            extraBufferCapacity = 64,
            onBufferOverflow = BufferOverflow.SUSPEND
        )

    /**
     * This flag is separate from enabled. isRemoteStreamEnabled reads this one, and isEnabled
     * reads the other.
     */
    private var enabledFlag = true

    /**
     * Locator 事件流。
     */
    val locatorFlow: SharedFlow<Locator> =
        locatorChannel.asSharedFlow()

    /**
     * 播放/阅读进度流。
     */
    val positionFlow: SharedFlow<Locator?> =
        positionChannel.asSharedFlow()

    val analyticsFlow: SharedFlow<AnalyticsData> =
        analyticsChannel.asSharedFlow()

    fun emitAnalytics(analyticsData: AnalyticsData) {
        analyticsChannel.tryEmit(analyticsData)
    }

    private fun defaultHost(): String = "tts.example"
    private fun defaultPort(): Int = 8000
    private fun defaultBaseUrl(): String = "https://reader-api.example"
    /**
     * The lambda reads the session each time the manager asks for the book repository. A session
     * with a bookRepository must be set by then, or the !! throws.
     */
    private fun createBookFormatConversionManager(): BookFormatConversionManager = BookFormatConversionManager(
        BaseApp.instance,
        { getSession()?.bookRepository!! }
    )

    fun initialize(
        retrofitClient: RetrofitClient,
        userId: String,
        deviceId: String,
        useNewTtsConfigs: Boolean,
        hostProvider: () -> String,
        portProvider: () -> Int,
        baseUrlProvider: () -> String,
        currentTimeMillisProvider: () -> Long,
        multiRoleRepositoryProvider: () -> MultiRoleRepository?,
        readerBookStateRepositoryProvider: () -> BookStateRepository?,
    ) {
        // Every argument overwrites its field unconditionally, including the repository providers.
        // A second call therefore replaces the first call's set-up completely.
        this.retrofitClient = retrofitClient
        this.userId = userId
        this.deviceId = deviceId
        this.useNewTtsConfigs = useNewTtsConfigs
        this.hostProvider = hostProvider
        this.portProvider = portProvider
        this.baseUrlProvider = baseUrlProvider
        this.currentTimeMillisProvider = currentTimeMillisProvider
        this.multiRoleRepositoryProvider = multiRoleRepositoryProvider
        this.readerBookStateRepositoryProvider = readerBookStateRepositoryProvider
        // Resource preparation starts as soon as the providers are in place.
        prepareResource()
    }

    /**
     * This is true for every status except 0. For example, null gives true, 1 gives true and 0
     * gives false.
     */
    fun isStatusReady() = status == null || status != 0

    fun openReader(activity: Activity, uri: Uri, openConfig: OpenConfig) {
        prepareResource()
        val intent = Intent(activity, ReaderActivity::class.java)
        intent.data = uri
        // OpenConfig travels as marshalled bytes under this key, so ReaderActivity must unmarshall
        // it with the same key.
        intent.putExtra("key_open_config", ParcelUtils.marshall(openConfig))
        activity.startActivity(intent)
        // The fade is set after startActivity, so it applies to the transition just started.
        if (openConfig.fadeInOut) {
            activity.overridePendingTransition(
                com.solviria.app.core.R.anim.core_fade_in,
                com.solviria.app.core.R.anim.core_fade_out
            )
        }
    }

    fun parseCfi(cfi: String): CFIUtil.ParsedCfi? {
        return CFIUtil.parse(cfi)
    }

    fun prepareResource() {
        // Preloading runs on the IO scope and does not block the caller. The voice-clone step
        // below runs on the calling thread.
        scope.launch {
            resourcePrepareManager.initialize()
            resourcePrepareManager.preload()
        }
        // Voice-clone preparation happens only when a session exists, has a highlight repository,
        // and that repository reports a logged-in user; otherwise the chain stops at the first
        // null or false.
        getSession()?.highlightRepository?.takeIf { it.isLoggedIn }?.let {
            ServiceLocator.get(VoiceCloneService::class.java).prepare()
        }
    }

    fun setUserId(userId: String?) { this.userId = userId }

    fun getRetrofitClient(): RetrofitClient? = retrofitClient
    fun getDeviceId(): String? = deviceId
    fun isUseNewTtsConfigs(): Boolean = useNewTtsConfigs
    fun isEnabled(): Boolean = enabled
    fun getSession(): ReaderRepositories? = session

    fun getUserId(): String? = userId

    @JvmName("getNightModeStateFn")
    fun getNightModeState(): MutableStateFlow<Boolean> = nightModeState

    fun registerCallback(callback: () -> Unit): Int {
        val callbackId = callbackIds.incrementAndGet()
        synchronized(previewCallbacks) {
            previewCallbacks[callbackId] = callback
        }
        return callbackId
    }

    fun unregisterCallback(callbackId: Int?) {
        if (callbackId == null) return
        synchronized(previewCallbacks) {
            previewCallbacks.remove(callbackId)
        }
    }

    fun setTtsState(state: PlaybackState) {
        mutableTtsState.value = state
    }

    fun stopAllPreviewPlayback() {
        // The callbacks are copied under the lock and then called outside it. This lets a callback
        // register or unregister without changing the map during iteration.
        val callbacks = synchronized(previewCallbacks) {
            previewCallbacks.values.toList()
        }
        // A callback that throws is logged, and the remaining callbacks still run.
        callbacks.forEach { callback ->
            runCatching {
                callback()
            }.onFailure {
                Logger.e(LOG_TAG, "stopAllPreviewPlayback failed", it)
            }
        }
        // Stopped is published only after every callback has had its turn.
        setTtsState(PlaybackState.Stopped)
    }

    /**
     * 监听阅读位置变化。
     */
    fun emitLocator(locator: Locator) {
        locatorChannel.tryEmit(locator)
    }

    fun emitPosition(locator: Locator?) {
        // tryEmit cannot fail here because the buffer drops its oldest entry, so the call never
        // blocks the reader.
        positionChannel.tryEmit(locator)
    }

    /**
     * 设置当前的 ReaderStatus
     */
    fun setStatus(status: Int?) {
        this.status = status
    }

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    fun setSession(session: ReaderRepositories?) {
        this.session = session
    }

    /** The host's communicators are the session's repositories under other names. */
    fun setCommunicators(communicators: ReaderCommunicators) {
        // ReaderCommunicators is stored directly as the session, so getSession() afterwards
        // returns this same object.
        setSession(communicators)
    }

    /**
     * 获取当前的 ReaderStatus
     */
    fun getStatus(): Int? = status

    fun createViewModelFactory(extra: Any? = null): ViewModelProvider.Factory {
        // The extra value is handed through unchanged to ReaderViewModelFactory together with the
        // application instance.
        return ReaderViewModelFactory(extra, BaseApp.instance)
    }

    fun isEnabledFlag() = enabledFlag

    fun setEnabledFlag(enabledFlag: Boolean) {
        this.enabledFlag = enabledFlag
    }

    suspend fun resolvePublication(uri: Uri): Publication {
        // getOrThrow turns a failed resolution into a thrown exception, so callers get either a
        // Publication or an exception.
        return ReaderRepository.resolvePublication(uri).getOrThrow()
    }

    fun getMediaService(): MediaServiceFacade {
        return ReaderRepository.mediaService
    }

    /**统一设置夜间模式。
     *
     * @param isNightMode 是否开启夜间模式（业务层参数）
     * @param callSystem 是否调用系统的夜间模式设置
     */
    fun setNightMode(fragment: Fragment, isNightMode: Boolean, callSystem: Boolean) {
        Logger.d(LOG_TAG, "updateIsNightMode: isNightMode=$isNightMode callSystem=$callSystem")
        // The system-level night mode changes only when callSystem is true. The shared state below
        // is updated either way.
        if (callSystem) {
            fragment.setNightMode(isNightMode)
        }
        // 发布变更（使用 MutableStateFlow.value）
        nightModeState.value = isNightMode
    }

    /**
     * 可转换的书籍按打开方式偏好返回转换后的 URI，否则返回原 URI。
     */
    private suspend fun getPublicationUriWithOpenMode(contentUri: Uri): Uri {
        // The original URI comes back unless it is a content or file URI that ReaderRepository
        // reports as convertible to EPUB.
        if ((!ReaderUtils.isContentUri(contentUri) && !ReaderUtils.isFileUri(contentUri)) ||
            !ReaderRepository.isEpubConvertible(contentUri)
        ) {
            return contentUri
        }
        // The open-mode preference is keyed by the URI string. For example, a convertible file URI
        // whose preference is true resolves to ReaderRepository.convertUri's result; if the
        // preference is false, the original URI is used.
        val useConvertedFile = ReaderPreference.getBookOpenMode(contentUri.toString())
        return if (useConvertedFile) {
            ReaderRepository.convertUri(contentUri)
        } else {
            contentUri
        }
    }

    suspend fun resolvePublicationWithOpenMode(uri: Uri): Publication {
        val publicationUri = getPublicationUriWithOpenMode(uri)
        Logger.d(LOG_TAG, "resolvePublicationWithOpenMode: originUri=$uri, publicationUri=$publicationUri")
        // Both the original and the chosen URI are logged above, so it shows which file was
        // actually opened.
        val publication = resolvePublication(publicationUri)
        return publication
    }

    fun clearSession() {
        Logger.d(LOG_TAG, "clearSession")
        // Touching the lazy manager here creates it if it did not exist yet.
        bookFormatConversionManager.clear()
    }

    suspend fun deleteBook(bookId: String, filePath: String) {
        Logger.d(LOG_TAG, "deleteBook: bookId=$bookId, filePath=$filePath")
        // File-level cleanup runs before the per-book records are removed. If it throws, the
        // multi-role and book-state records stay in place.
        deleteBook(filePath)
        // A null provider, or a provider returning null, skips that deletion.
        multiRoleRepositoryProvider?.invoke()?.deleteByBookId(bookId)
        readerBookStateRepositoryProvider?.invoke()?.deleteByBookId(bookId)
    }

    suspend fun deleteBook(filePath: String) {
        Logger.d(LOG_TAG, "deleteBook: filePath=$filePath")
        // Conversion output, the PDF OCR cache and the repository entry are all keyed by the same
        // file path, and they are removed in that order.
        bookFormatConversionManager.delete(filePath)
        org.readium.r2.shared.sdk.ReadiumSdk.database.pdfOcrDao().deleteOcrCache(filePath)
        ReaderRepository.removeBook(filePath)
    }

    /** Sends a named tracking event to the analytics tracker. */
    fun track(event: tracking.TrackEvent) = com.solviria.app.core.cbas.AnalyticsUtil.trackEvent(event.name, event.params)

    /** [isUseNewTtsConfigs] as the read-aloud code reads it, as a property. */
    val isUseNewTtsConfigs: Boolean @JvmName("useNewTtsConfigs") get() = useNewTtsConfigs

    /** Sends a reader analytics event (see [emitAnalytics]). */
    fun trackEvent(event: AnalyticsData) = emitAnalytics(event)

    /** [getMediaService] as the read-aloud screens read it, as a property. */
    val mediaService: MediaServiceFacade @JvmName("mediaServiceValue") get() = getMediaService()

    /** Whether the reader shows its night colors (see [setNightMode]). */
    val isNightMode: StateFlow<Boolean> get() = nightModeState

    /** The image host the reader's remote images come from, as the host app gives it. */
    var imageUrl: String = ""
        private set

    /** The speech service's path on its host, as the host app gives it. */
    var ttsServerPathProvider: () -> String = { "" }
        private set

    /** Opens the reader page on [uri] (see [openReader]). */
    fun startReader(activity: Activity, uri: Uri, openConfig: OpenConfig) = openReader(activity, uri, openConfig)

    /** The publication at [uri], opened as it is. */
    suspend fun getPublication(uri: Uri): Publication = resolvePublication(uri)

    /** The publication of [uri]'s converted (EPUB) file. */
    suspend fun getConvertedPublication(uri: Uri): Publication = resolvePublication(ReaderRepository.convertUri(uri))

    /** The host app's set-up: the reader's account ids, service addresses and repositories. */
    fun init(
        retrofitClient: RetrofitClient,
        readerId: String,
        uuid: String,
        imageUrl: String,
        ttsServerHostProvider: () -> String,
        ttsServerPortProvider: () -> Int,
        ttsServerPathProvider: () -> String,
        currentTimeMillisProvider: () -> Long,
        multiRoleRepositoryProvider: () -> MultiRoleRepository?,
        readerBookStateRepositoryProvider: () -> BookStateRepository?,
    ) {
        // These two values are stored only by init; initialize leaves them untouched.
        this.imageUrl = imageUrl
        this.ttsServerPathProvider = ttsServerPathProvider
        // The current useNewTtsConfigs and baseUrlProvider are passed back in, so init keeps
        // whatever values those fields already hold. Before any initialize, that means false and
        // the default base URL.
        initialize(
            retrofitClient, readerId, uuid, useNewTtsConfigs, ttsServerHostProvider, ttsServerPortProvider,
            baseUrlProvider, currentTimeMillisProvider, multiRoleRepositoryProvider, readerBookStateRepositoryProvider,
        )
    }

    /** The format-conversion module, as read-aloud reaches its upload repository. */
    fun conversionModule(): BookFormatConversionManager? = bookFormatConversionManager

    /** Whether the server turned chunked remote read-aloud on (its TTS chunk switch, see [setStatus]). */
    fun isRemoteChunkEnabled(): Boolean = status == 1

    /** Whether remote voices play through the Media3 player (see [setEnabledFlag]). */
    fun isRemoteStreamEnabled(): Boolean = enabledFlag
}
