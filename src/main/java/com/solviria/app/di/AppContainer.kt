package com.solviria.app.di

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.service.ServiceLocator
import com.solviria.app.core.base.di.BaseAppContainer
import com.solviria.app.core.base.di.ThemeContainer
import com.solviria.app.core.env.Environment
import com.solviria.app.data.preference.app.AppPreference
import com.solviria.app.data.repository.config.AppConfigRepository
import app.api.AccountApiService
import app.api.ReadingStatApi
import com.solviria.app.data.datasource.local.user.UserLocalDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApiDataSource
import com.solviria.app.data.datasource.remote.user.api.UserApiDataSource
import com.solviria.app.data.preference.readingstat.ReadingStatMetaPreference
import com.solviria.app.data.repository.user.UserRepository
import com.solviria.app.env.EnvManager
import environment.ConfigRegistry
import googleauth.GoogleSignInStandIn
import guestauth.GuestAuthDataSourceImpl
import interceptor.HeaderInterceptor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import eventbus.EventBus
import event.EventApi
import bookimport.BookImportAnalytics
import app.analytics.collection.CollectionTracker
import search.SearchAnalytics
import com.solviria.app.core.cbas.AnalyticsUtil
import loginstate.LoginStateStore
import loginstate.LoginStateStoreImpl
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import network.RetrofitClient
import app.api.EntitlementApi
import com.solviria.app.data.datasource.local.entitlements.EntitlementsLocalDataSource
import com.solviria.app.data.datasource.remote.entitlements.api.EntitlementsApiDataSource
import com.solviria.app.data.preference.user.UserPreference
import com.solviria.app.data.repository.entitlements.EntitlementsRepository
import com.solviria.app.data.repository.readingstat.ReadingStatRepository
import kotlin.reflect.KClass
import kotlin.reflect.full.primaryConstructor

/** The app's object graph, built once by App. */
class AppContainer private constructor(val appContext: Context) : BaseAppContainer {

    val logTag: String = "AppContainer"

    private val themeContainer = ThemeContainer()

    private val envManager = EnvManager(Environment.PRODUCTION, ConfigRegistry.getConfig())

    /** Work that outlives any one screen. */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val appPreference = AppPreference(envManager)

    val appConfigRepository = AppConfigRepository(appPreference)

    private val headerInterceptor = HeaderInterceptor({ runBlocking { appConfigRepository.getOrGenerateUUID() } })

    // The backend answers on the config's AI base address.
    private val retrofitClient by lazy { RetrofitClient(envManager.config.aiBaseUrl, listOf(headerInterceptor)) }

    val userRepository: UserRepository by lazy {
        UserRepository(
            scope, GoogleSignInStandIn(),
            UserApiDataSource(retrofitClient.create(AccountApiService::class.java)),
            ReadingStatApiDataSource(retrofitClient.create(ReadingStatApi::class.java)),
            headerInterceptor, UserLocalDataSource(appContext), { ReadingStatMetaPreference(appContext) },
            GuestAuthDataSourceImpl(),
        )
    }

    private val initialized = MutableStateFlow(false)

    /** True once the app's start-up work is done; the launcher waits for it. */
    fun initState(): StateFlow<Boolean> = initialized
    init {
        // The services that the code looks up by type: the user repository resets the login
        // store through the ServiceLocator, the login pages reach it through the EventBus.
        val loginStateStore = LoginStateStoreImpl()
        ServiceLocator.register(LoginStateStore::class.java, loginStateStore)
        EventBus.subscribe(LoginStateStore::class.java, loginStateStore)
        ServiceLocator.register(com.solviria.app.core.component.WebImportService::class.java, com.solviria.app.page.computer.ComputerImportService())
        // The home page's and the voice clone's analytics are classes, so the bus hands out these instances: each event
        // goes to AnalyticsUtil under its own name.
        val eventApi = EventApi { _, name, params ->
            AnalyticsUtil.trackEvent(name, params.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
        }
        EventBus.subscribe(BookImportAnalytics::class.java, BookImportAnalytics())
        EventBus.subscribe(CollectionTracker::class.java, CollectionTracker(eventApi))
        EventBus.subscribe(SearchAnalytics::class.java, SearchAnalytics())
        EventBus.subscribe(app.valnetro.analytics.ValneTroAnalytics::class.java, app.valnetro.analytics.ValneTroAnalytics(eventApi))
        // The reader toolkit keeps its own store (the PDF OCR cache) under the app's context.
        org.readium.r2.shared.sdk.ReadiumSdk.init(appContext)
    }

    /** Multi-role dialogue plans of the signed-in user's books; the reader module's multiRoleRepositoryProvider. */
    val multiRoleRepository: com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
        @Synchronized get() {
            val userId = userRepository.getLoginInfo().userId.ifEmpty { "guest" }
            multiRoleRepositoryCache?.let { (id, repository) -> if (id == userId) return repository }
            return createMultiRoleRepository(
                appContext, envManager.environment, userId,
                retrofitClient, scope,
            ) { serverConfigRepository.multiRoleConfigFlow.value }.also { multiRoleRepositoryCache = userId to it }
        }

    private var multiRoleRepositoryCache: Pair<String, com.solviria.app.reader.data.multirole.repository.MultiRoleRepository>? = null

    override fun getThemeContainer(): ThemeContainer = themeContainer

    /**
     * Builds a page's view model through its one constructor, handing each parameter what this
     * container holds of that type, or the page's [extra].
     */
    override fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory =
        object : ViewModelProvider.Factory {
            override fun <T : ViewModel> create(modelClass: Class<T>): T {
                // A Kotlin class's parameters with defaults keep them where this container has nothing of their type.
                val constructor = modelClass.kotlin.primaryConstructor
                    ?: return modelClass.constructors.single { !it.isSynthetic }.let { c ->
                        c.newInstance(*c.parameterTypes.map { provide(it, extra, modelClass) }.toTypedArray())
                    }.let { modelClass.cast(it)!! }
                val args = constructor.parameters.mapNotNull { p ->
                    val type = (p.type.classifier as? KClass<*>)?.javaObjectType ?: Any::class.java
                    if (p.isOptional && !holds(type, extra)) null else p to provide(type, extra, modelClass)
                }.toMap()
                return constructor.callBy(args)
            }
        }

    private fun holds(type: Class<*>, extra: Any?): Boolean =
        runCatching { provide(type, extra, Any::class.java) }.isSuccess

    private fun provide(type: Class<*>, extra: Any?, modelClass: Class<*>): Any = when {
        type.isInstance(appConfigRepository) -> appConfigRepository
        type.isInstance(appPreference) -> appPreference
        type.isAssignableFrom(UserRepository::class.java) -> userRepository
        type != Any::class.java && type.isAssignableFrom(ReadingStatRepository::class.java) -> readingStats
        type != Any::class.java && type.isAssignableFrom(EntitlementsRepository::class.java) -> entitlementsRepository
        type == Context::class.java -> appContext
        type == com.solviria.app.data.repository.search.ISearchBooksRepository::class.java -> searchBooksRepository
        type.isInstance(initialized) -> initialized
        type == com.solviria.app.data.repository.serverconfig.IServerConfigRepository::class.java -> serverConfigRepository
        type == com.solviria.app.data.repository.book.IBookRepository::class.java -> bookRepository
        type == com.solviria.app.moduleaccessor.reader.IReaderModuleAccessor::class.java -> readerModuleAccessor
        type == app.router.RouteHandler::class.java -> urlRouter
        type == com.solviria.app.data.router.action.UiActionDispatcherImpl::class.java -> uiActionDispatcher
        type == com.solviria.app.data.repository.tts.ITtsRepository::class.java -> ttsRepository
        type == com.solviria.app.data.repository.recommend.IRecommendRepository::class.java -> recommendRepository
        type == com.solviria.app.data.usecase.ShareUserCase::class.java -> shareUserCase
        type == com.solviria.app.data.repository.note.INoteRepository::class.java -> noteRepository
        type == com.solviria.app.data.usecase.NoteUserCase::class.java -> noteUserCase
        type == com.solviria.app.data.manager.wx.WxSdkManager::class.java -> wxSdkManager
        type == com.solviria.app.data.repository.upgrade.IUpgradeRepository::class.java -> upgradeRepository
        type == pi.AppLinksConfig::class.java -> appLinksConfig
        extra != null && type.isInstance(extra) -> extra
        else -> throw IllegalArgumentException("${modelClass.simpleName} needs a ${type.name} that AppContainer does not hold")
    }

    companion object {
        fun create(appContext: Context): AppContainer = AppContainer(appContext)
    }

    /**
     * Voice cloning ("my voices"), which the voice panel, read-aloud and the profile look up: the
     * signed-in user's cloned voices, as many as the user's account allows.
     */
    val valneTroService: com.solviria.feature.valnetro.impl.ValneTroServiceImpl = createValneTroService(
        appContext, envManager.environment,
        userRepository.loginInfoFlow.map { it.userId }.stateIn(scope, SharingStarted.Eagerly, userRepository.getLoginInfo().userId),
        retrofitClient, scope,
        maxCloneVoice = { userRepository.getMaxCloneVoice() },
        webUrl = { envManager.config.h5BaseUrl },
    )

    init {
        ServiceLocator.register(valnetro.ValneTroService::class.java, valneTroService)
        ServiceLocator.register(voice.VoiceCloneService::class.java, valneTroService)
    }
    /** The notes API of the signed-in account (notebooks: the books that hold its notes). */
    fun noteRemoteDataSource(): com.solviria.app.data.datasource.remote.note.NoteRemoteDataSource =
        com.solviria.app.data.datasource.remote.note.NoteApiDataSource(retrofitClient.create(app.api.NoteApi::class.java))

    /** Book search (store sources, keyword and AI streams, history) for the search pages and home. */
    val searchBooksRepository: com.solviria.app.data.repository.search.ISearchBooksRepository by lazy {
        val preference = provider.SharedSearchPreference(appContext)
        com.solviria.app.data.repository.search.SearchBooksRepository(
            appContext, scope, Dispatchers.IO.limitedParallelism(1), { preference },
            com.solviria.app.data.datasource.remote.search.SearchBookApiSource(retrofitClient.create(app.api.BookStoreApi::class.java)),
            retrofitClient, envManager.config.aiBaseUrl,
        )
    }
    /** What the signed-in account has paid for, cached per user. */
    val entitlementsRepository: EntitlementsRepository by lazy {
        EntitlementsRepository(
            scope, EntitlementsApiDataSource(retrofitClient.create(EntitlementApi::class.java)),
            EntitlementsLocalDataSource(UserPreference(envManager)), userRepository,
        )
    }

    /** The home page's reading statistics and the daily target its settings dialog saves. */
    private val readingStats: ReadingStatRepository by lazy { ReadingStatRepository(appContext) }

    fun getReadingStatRepository(): ReadingStatRepository = readingStats

    /** The signed-in user and login type, set on each login change. */
    val userSessionManager = UserSessionManager()

    /** The account's local data across sign-ins (guest rows moved to a member). */
    val accountManager: AccountManager by lazy {
        AccountManager(databaseManager)
    }

    /** The signed-in user's database, shared by the account and note managers. */
    private val databaseManager by lazy { com.solviria.data.db.manager.ReadinDatabaseManager(appContext, envManager.environment) }

    /** The notes not yet on the server, synced on each login change. */
    val noteManager: NoteManager by lazy {
        NoteManager(noteLocalSource, noteRepository)
    }

    private val noteLocalSource by lazy { com.solviria.app.data.datasource.local.note.db.NoteDatabaseSource(databaseManager) }

    /** The signed-in user's notes, kept locally and synced with the server. */
    private val noteRepository: com.solviria.app.data.repository.note.INoteRepository by lazy {
        com.solviria.app.data.repository.note.NoteRepository(scope, noteLocalSource, noteRemoteDataSource())
    }

    /** The UI actions (open import, ...) that routes and bridges send to the home page. */
    val uiActionDispatcher by lazy { com.solviria.app.data.router.action.UiActionDispatcherImpl(scope) }

    /** Opens in-app links: readify:// pages and actions, and web pages. The first commit names no page keys. */
    private val urlRouter: app.router.RouteHandler by lazy {
        app.router.UrlRouter(
            object : navigation.PageRouter {
                override fun navigate(context: Context, pageKey: String, params: Map<String, String?>) =
                    logging.Logger.w(logTag, "navigate: no page is named $pageKey")
            },
            com.solviria.app.data.router.action.ActionRouter(
                listOf(com.solviria.app.data.router.action.handler.ImportActionHandler(scope, uiActionDispatcher)),
            ),
        )
    }

    fun routeHandler(): app.router.RouteHandler = urlRouter

    /** The bridge that the browser page's web pages call. */
    internal fun jsBridge() = com.solviria.app.data.jsbridge.ReadifyJSBridge(urlRouter, headerInterceptor)

    val serverConfigRepository: com.solviria.app.data.repository.serverconfig.IServerConfigRepository by lazy {
        com.solviria.app.data.repository.serverconfig.ServerConfigRepository(
            appPreference,
            com.solviria.app.data.datasource.remote.config.ServerConfigApiSource(retrofitClient.create(app.api.ConfigApi::class.java)),
            userRepository,
        )
    }

    /** What the book repository asks of the app: the login kind, and what follows a load or a sync. */
    private val bookCommunicator = object : com.solviria.app.data.repository.book.IBookRepository.ICommunicator {
        override fun isNotMemberLogin(): Boolean = !userRepository.getLoginInfo().isMemberLogin()

        /** The shelf is loaded: the app's start-up work is done. */
        override fun onBookListLoaded() {
            initialized.value = true
        }

        /** A book the server now holds gets its notes synced. */
        override suspend fun onBookBusinessSyncReady(bookId: String) = noteRepository.syncNotesByBookId(bookId)
    }

    /** The shelf: the signed-in user's books (database), the example books, imports, groups and sync. */
    val bookRepository: com.solviria.app.data.repository.book.BookRepository by lazy {
        val directories = storage.AppDirectoryManager()
        com.solviria.app.data.repository.book.BookRepository(
            appContext, scope, directories,
            com.solviria.app.data.datasource.local.book.file.BookFileLocalSource(directories),
            com.solviria.mid.commonbiz.upload.FileUploadBus(retrofitClient.create(com.solviria.mid.commonbiz.upload.data.api.UploadApi::class.java)),
            com.solviria.app.data.datasource.remote.book.api.BookApiDataSource(
                retrofitClient.create(app.api.BookShelfApi::class.java), retrofitClient.create(app.api.ReadingRecordApi::class.java),
            ),
            databaseManager,
            com.solviria.app.data.datasource.local.book.db.BookDatabaseSource(databaseManager),
            com.solviria.app.data.datasource.local.book.example.BookPrefLocalSource(appContext),
            lifecycle.AppLifecycleManager(),
            analytics.AnalyticsHandler(),
            com.solviria.app.data.datasource.remote.group.GroupApiDataSource(retrofitClient.create(app.api.BookGroupApi::class.java)),
            com.solviria.app.data.datasource.local.group.db.GroupDatabaseSource(databaseManager),
            bookCommunicator,
            com.solviria.app.data.preference.searchcontent.SearchContentPreference(appContext),
            System::currentTimeMillis,
        )
    }

    private val shareRepository by lazy {
        com.solviria.app.data.repository.share.ShareRepository(
            com.solviria.app.data.datasource.remote.share.ShareApiDataSource(retrofitClient.create(app.api.ShareApi::class.java)),
        )
    }

    private val shareUserCase by lazy { com.solviria.app.data.usecase.ShareUserCase(shareRepository, bookRepository) }

    private val noteUserCase by lazy { com.solviria.app.data.usecase.NoteUserCase(noteRepository, scope) }

    private val bookmarkRepository by lazy {
        com.solviria.app.data.repository.bookmark.BookmarkRepository(
            scope, com.solviria.app.data.datasource.local.bookmark.db.BookmarkDatabaseSource(databaseManager),
            com.solviria.app.data.datasource.remote.bookmark.BookmarkApiDataSource(retrofitClient.create(app.api.BookmarkSyncApi::class.java)),
        )
    }

    private val readerBookStateRepository by lazy { com.solviria.app.reader.data.bookstate.repository.BookStateRepository() }

    /** How the app opens the reader; [initReaderModuleAccessor] starts the reader module with it. */
    val readerModuleAccessor: com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor by lazy {
        com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor(
            appContext, retrofitClient, scope, userRepository, bookRepository, noteRepository, bookmarkRepository,
            appConfigRepository, shareRepository, readingStats, entitlementsRepository,
            com.solviria.app.core.preference.CoreAppPreference(appContext),
            object : com.solviria.app.data.repository.conversion.IConversationRepository {},
            com.solviria.app.core.network.sse.SseManager(),
            System::currentTimeMillis, { multiRoleRepository }, { readerBookStateRepository },
        )
    }

    private val ttsRepository by lazy { com.solviria.app.data.repository.tts.TtsRepository() }

    private val recommendRepository by lazy {
        com.solviria.app.data.repository.recommend.RecommendRepository(retrofitClient.create(app.api.BookStoreApi::class.java))
    }

    private val wxSdkManager by lazy { com.solviria.app.data.manager.wx.WxSdkManager() }

    private val upgradeRepository by lazy {
        com.solviria.app.data.repository.upgrade.UpgradeRepository(
            appContext, retrofitClient.create(app.api.ConfigApi::class.java), download.DownloaderProvider.downloader,
        )
    }

    /** The app's public links: its web pages under the config's web address, the share link its download address. */
    private val appLinksConfig by lazy {
        val web = envManager.config.h5BaseUrl
        pi.AppLinksConfig("$web/agreement", "$web/privacy", web, envManager.config.downloadClientUrl)
    }

    init {
        // The book repository reports imports to these, and the loading page finds it here; the
        // advanced search reports its search time through the bus.
        ServiceLocator.register(BookImportAnalytics::class.java, EventBus.get(BookImportAnalytics::class.java))
        ServiceLocator.register(analytics.ThirdPartyImportAnalytics::class.java,
            analytics.ThirdPartyImportAnalytics().also { EventBus.subscribe(analytics.ThirdPartyImportAnalytics::class.java, it) })
        // Start-up: the shelf loads (then initState turns true), and the reader module starts.
        scope.launch {
            ServiceLocator.register(com.solviria.app.data.repository.book.IBookRepository::class.java, bookRepository)
        }
        scope.launch { initReaderModuleAccessor(readerModuleAccessor) }
        // Last, once every service above is built: the login and voice-clone handlers.
        scope.launch { collectLoginTypes(this@AppContainer) }
        scope.launch { collectInValneTroFlow(valneTroService, this@AppContainer) }
    }

    init {
        // Start-up: the server config (saved copy first), and the app's events to the stat service.
        scope.launch {
            serverConfigRepository.loadConfigsFromLocal(appContext)
            serverConfigRepository.getConfigsFromServer()
        }
        elk.ElkHandlerHolder.setHandler(elk.ReadinElkHandler(appContext).apply {
            init(elk.ReadinElkHandler.Params(
                elkReportUrl = envManager.config.arClientHost,
                commonStaticData = elk.common.CommonStaticData(
                    com.solviria.mid.elk.model.EventCommonData.UserAgent(appContext.packageName, appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName.orEmpty()),
                    com.solviria.mid.elk.model.EventCommonData.Device(android.os.Build.BRAND, android.os.Build.MODEL),
                    com.solviria.mid.elk.model.EventCommonData.OS("android", android.os.Build.VERSION.RELEASE),
                    java.util.Locale.getDefault().language,
                ),
                commonDynamicData = elk.common.CommonDynamicData(runBlocking { appConfigRepository.getOrGenerateUUID() }, "", 0),
            ))
        })
    }
}
