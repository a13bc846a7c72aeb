package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import collection.BoundedList
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.recommend.IRecommendRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.page.uistate.ContentUiState
import util.holder.ConsumableHolder
import homeui.BookDetailUiState
import app.uistate.CompareItemModel
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeAllBooksTitleBarUiState
import app.uistate.HomeBannerItemUiState
import app.uistate.HomeCategoryUiState
import app.uistate.HomeReadingStatsUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.SearchPromptUpdateState
import app.uistate.ShowBookInfoEditDialogUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import logging.Logger
import app.router.RouteHandler
import share.GenerateShareState
import share.SensitiveCheckState

class HomeViewModel(
    appContext: Context,
    userRepository: IUserRepository,
    serverConfigRepository: IServerConfigRepository,
    bookRepository: IBookRepository,
    readerModuleAccessor: ReaderModuleAccessor2,
    readinRouter: RouteHandler,
    dispatcherImpl: UiActionDispatcherImpl,
    ttsRepository: ITtsRepository,
    appConfigRepository: AppConfigRepository,
    searchBooksRepository: ISearchBooksRepository,
    recommendRepository: IRecommendRepository,
    readingStatRepository: IReadingStatRepository,
    shareUserCase: ShareUserCase,
    appPreference: IAppPreference,
    currentTimeMillisProvider: () -> Long,
) : BaseViewModel() {

    private val context = appContext

    private val userRepository: IUserRepository = userRepository
    private val serverConfigRepository: IServerConfigRepository= serverConfigRepository
    private val bookRepository = bookRepository
    private val readerModuleAccessor: ReaderModuleAccessor2 = readerModuleAccessor
    private val readinRouter = readinRouter
    private val uiActionDispatcher = dispatcherImpl
    private val ttsRepository = ttsRepository
    private val appConfigRepository = appConfigRepository
    private val searchBooksRepository = searchBooksRepository
    private val recommendRepository = recommendRepository
    private val readingStatRepository = readingStatRepository
    private val shareUserCase = shareUserCase
    private val appPreference = appPreference
    private val currentTimeMillisProvider = currentTimeMillisProvider


    private var isFirstLoad2 = true

    /** TTS 控制条 ViewModel */
    val ttsControlBarViewModel = TtsControlBarViewModel(
        appContext,
        this,
        bookRepository,
        ttsRepository,
        readerModuleAccessor,
    )

    private val mutableBannerState = MutableLiveData<HomeTitleUiState>()
    val bannerState: LiveData<HomeTitleUiState> = mutableBannerState

    // ── 搜索区域 ──
    private val bannerLiveData = MutableLiveData<HomeSearchBarUiState>()
    val bannerLive: LiveData<HomeSearchBarUiState> = bannerLiveData

    // ── 横幅区域 ──
    private val mutableBannerItemUiStates =
        MutableLiveData<List<HomeBannerItemUiState>>()
    val bannerItemUiStates: LiveData<List<HomeBannerItemUiState>> = mutableBannerItemUiStates
    /** 服务端控制横幅是否展示 */
    val bannerEnabled: LiveData<Boolean> =
        serverConfigRepository.getShowHomeBannerFlow().asLiveData()

    /** 弹框配置 + 登录信息联合流：用户已登录且该弹框未展示过时才发射配置 */
    private val popupConfigFlow: Flow<PopupConfig?> = combine(
        serverConfigRepository.getPopupConfigFlow(),
        userRepository.getLoginInfoFlow(),
    ) { config, loginInfo ->
        if (loginInfo.userId.isEmpty() || config == null) null
        else {
            // The key combines the user id and the popup id. Each popup is shown once per user,
            // and a different user logging in is checked separately.
            val uniqueId = "${loginInfo.userId}_${config.id}"
            val hasShow = this.appPreference.hasShownPopupConfig(uniqueId)
            Logger.d(logTag,"popupCombine: uniqueId=$uniqueId, hasShow=$hasShow")
            if(!hasShow) config else null
        }
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Lazily, null)

    // ── 全部书籍标题区域 ──
    private val allBooksTitleBarUiState =
        MutableLiveData<HomeAllBooksTitleBarUiState>()
    val bookSheet: LiveData<HomeAllBooksTitleBarUiState> = allBooksTitleBarUiState

    // ── 书籍列表 ──
    private val bookListState2 =
        MutableLiveData<HomeAllBookListUiState?>(null)
    val bookListState3: LiveData<HomeAllBookListUiState?> = bookListState2

    // ── 显示项 ──
    private val allBookItems = MutableLiveData<List<CompareItemModel>?>(null)
    val bookItems: LiveData<List<CompareItemModel>?> = allBookItems

    // ── 按分组 ID 归类的书籍 ──
    var categorizedBooks: MutableMap<Int, MutableList<HomeAllBookUiState>> = HashMap()
        private set

    // ── 书籍分组数据 ──
    private val libraryGroups = MutableLiveData<List<LibraryGroupInfo>?>()
    val groupList: LiveData<List<LibraryGroupInfo>?> = libraryGroups

    private val bookIndexMap = mutableMapOf<String, Int>()

    private val checkEvent = MutableLiveData<ConsumableHolder<Boolean>>()
    /**
     * The cast exposes the event as read-only, so only this ViewModel can post to it.
     */
    val booleanEvent = checkEvent as LiveData<ConsumableHolder<Boolean>>

    private val editModeEvent = MutableLiveData<ConsumableHolder<Boolean>>()
    val booleanEventLiveData = editModeEvent as LiveData<ConsumableHolder<Boolean>>

    private val mutableLoading = MutableLiveData<Boolean>()
    val loading: LiveData<Boolean> = mutableLoading

    /**
     * It starts as false so the first refresh passes the guard.
     */
    private val mutableRefreshing = MutableLiveData<Boolean>(false)
    val refreshing: LiveData<Boolean> = mutableRefreshing

    private val deleteButtonEnabled = MutableLiveData<Boolean>()
    val emptyState: LiveData<Boolean> = deleteButtonEnabled

     private val mutableFlagTwo = MutableLiveData<Boolean>()
     val bookTabVisible: LiveData<Boolean> = mutableFlagTwo

     private val bookInfoButtonEnabled = MutableLiveData<Boolean>()
     val flagThree: LiveData<Boolean> = bookInfoButtonEnabled

     private val coverButtonEnabled = MutableLiveData<Boolean>()
     val flagFour: LiveData<Boolean> = coverButtonEnabled

     private val mutableAddDirEnable = MutableLiveData<Boolean>()
     val addDirEnable: LiveData<Boolean> = mutableAddDirEnable

     val loginTypeState: LiveData<Boolean> = run {
         // The value is true only for a guest login, and false for every other login type.
         userRepository.getLoginTypeFlow()
             .map { loginType -> loginType == LoginType.GUEST }.asLiveData()
     }

     private val mutableAddDirButton = MutableLiveData<Boolean>()
     val addDirButton: LiveData<Boolean> = mutableAddDirButton

    private val mutableFlagOne = MutableLiveData<Boolean>()
    val flagOne: LiveData<Boolean> = mutableFlagOne

    private val mutableFlagFive = MutableLiveData<Boolean>()
    val flagFive: LiveData<Boolean> = mutableFlagFive

    private val mutableBookDetail =
        MutableLiveData<ConsumableHolder<BookDetailUiState>>()
    val bookDetail: LiveData<ConsumableHolder<BookDetailUiState>> = mutableBookDetail

    /** 展示模式 */
    private val displayMode =
        MutableLiveData<HomeAllBookDisplayMode>()

    /**
     * Changing this value makes the combined book list re-sort with the new type.
     */
    private val sortTypeFlow = MutableStateFlow(ShelvesSortType.getDefault())

    /**
     * PRIMARY strength compares base letters only, so case and accent differences count as equal
     * under the device locale's rules.
     */
    private val collator: Collator = Collator.getInstance(Locale.getDefault()).apply {
        // 比较强度：PRIMARY
        strength = Collator.PRIMARY
    }

    private val uiStateFlow = MutableStateFlow(SearchPromptUpdateState())

    private val eventLiveData = MutableLiveData<ConsumableHolder<ContentUiState>>()
    val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>> = eventLiveData

    private val mutableBookInfoNavEvent = MutableLiveData<ConsumableHolder<SensitiveCheckState>>()
    val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>> = mutableBookInfoNavEvent

    private val deleteDialog = MutableLiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>()
    val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = deleteDialog

    private val mutableShareEvent = MutableLiveData<ConsumableHolder<GenerateShareState>>()
    val shareEvent: LiveData<ConsumableHolder<GenerateShareState>> = mutableShareEvent

    private val mutableBookInfoEditEvent = MutableLiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>>()
    val importEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>> =
        mutableBookInfoEditEvent

    private val mutableErrorEvent = MutableLiveData<ConsumableHolder<Unit>>()
    val errorEvent: LiveData<ConsumableHolder<Unit>> = mutableErrorEvent

    /** 游客引导流程 */
    private val mutableGuestOnboardingEvent =
        MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>()
    val guestOnboardingEventLive: LiveData<ConsumableHolder<GuestOnboardingStartTarget>> =
        mutableGuestOnboardingEvent

    private val mutableLoginEvent = MutableLiveData<ConsumableHolder<Unit>>()
    val loginEvent: LiveData<ConsumableHolder<Unit>> = mutableLoginEvent


    //多选状态管理
    private val _isEditMode = MutableStateFlow(false)
    /**
     * Selections are keyed by id, not by list position, so they keep pointing at the same books
     * and groups after a re-sort.
     */
    private val checkedBookIds = mutableListOf<String>()
    private val checkedGroupIds = mutableListOf<Int>() // 保存选中的分组

    private val bannerItems = mutableListOf<HomeBanner>()

    private val searchHint: String =
        appContext.getString(R.string.str_search_by_title_author_or_description)

    private val mutableRecommendBooks = MutableLiveData<List<HomeRecommendBookUiState>?>(null)
    val recommendBooks: LiveData<List<HomeRecommendBookUiState>?> = mutableRecommendBooks

    private val mutableCategories = MutableLiveData<List<HomeCategoryUiState>?>(null)
    val categories: LiveData<List<HomeCategoryUiState>?> = mutableCategories

    private val mutableRecommendLoading = MutableLiveData<Boolean>(false)
    val recommendLoading: LiveData<Boolean> = mutableRecommendLoading

    /**
     * This starts from the initial stats so observers have a value before any load.
     */
    private val mutableReadingStats = MutableLiveData<HomeReadingStatsUiState>(HomeReadingStatsUiState.initial())
    val readingStats: LiveData<HomeReadingStatsUiState> = mutableReadingStats

     private val mutableRenameDialog = MutableLiveData<Boolean>(true)
     val isEmptyState: LiveData<Boolean> = mutableRenameDialog

    private val mutableHomeEvent = MutableLiveData<ConsumableHolder<HomeUiEvent>>()
    val homeEvent: LiveData<ConsumableHolder<HomeUiEvent>> = mutableHomeEvent

    private val mutableRefreshEvent = MutableLiveData<ConsumableHolder<Boolean>>()
    val refreshEvent: LiveData<ConsumableHolder<Boolean>> = mutableRefreshEvent

    /**
     * 合并书籍列表、分组数据与排序方式，生成带版本号的展示列表。
     */
    private val bookListState: StateFlow<VersionDataWrapper<out List<CompareItemModel>>?> =
        combine(
            bookListState3.asFlow(),
            bookRepository.getLibraryGroupRepository().getAllDisplayGroupListWrapperFlow(),
            sortTypeFlow,
        ) { e, groupData , type ->
            val groupVersion = groupData.version
            // Version 0 means group data has not arrived yet. Until groups have a positive version
            // and the book list is non-null, this emits null rather than an empty list, so
            // observers can tell "not loaded" apart from "no books".
            if (groupVersion > 0 && e != null) {
                val data = e.list
                val groupList = groupData.data
                Logger.d(
                    logTag,
                    "initBookAndGroupDataObserver:data back! sizeBook=${data?.size} groupSize=${groupList?.size} groupVersion=${groupData.version}  homeId=$this"
                )
                val newList = arrayListOf<CompareItemModel>()
                // The buckets are rebuilt from scratch on every emission, so a book moved out of a
                // group or deleted does not stay in its old bucket.
                categorizedBooks.clear()
                data.forEach { book ->
                    if (book.selectedGroupId != null) {
                        val groupBooks = categorizedBooks[book.selectedGroupId] ?: ArrayList()
                        groupBooks.add(book)
                        categorizedBooks[book.selectedGroupId!!] = groupBooks
                    } else {
                        // Books with no group stay at the top level, mixed with the group entries
                        // added below.
                        newList.add(book)
                    }
                }

                //初始化需要排序
                categorizedBooks.keys.forEach { groupId ->
                    val books = categorizedBooks[groupId] ?: emptyList()
                    // Each group's books are sorted with the current sort type, so the books
                    // inside a group follow the same order as the top-level list.
                    categorizedBooks[groupId] = books.getSortedBookList(type).toMutableList()
                }
                //如果已经选择展示分组，只关注该分组即可
                if (selectedGroupId != null) {
                    // While a group is open, the list holds only that group's books, sorted, with
                    // no group entries. The buckets above are still refreshed for later use.
                    val list = data.filter { it.selectedGroupId == selectedGroupId }.getSortedBookList(type)
                    // The version is pre-incremented, so the first real emission gets 1 and never
                    // matches the initial wrapper's 0. Each rebuild gets a new version even when
                    // the list contents are equal.
                    VersionDataWrapper<List<CompareItemModel>>(list , ++_bookListVersion)
                } else {

                    // Every group gets an entry, even one with no books. For such a group the map
                    // lookup yields null, which is what setBooks receives.
                    groupList.forEach {
                        //将全部分组加进来
                        newList +=
                            createGroupUiState(it, currentDisplayMode).apply {
                                setBooks(
                                    categorizedBooks[it.groupId],
                                )
                            }
                    }
                    // Group entries and ungrouped books are sorted together as one list. For
                    // example, 2 groups and 5 loose books give 7 sorted items.
                    val needWork = newList.getSortedList(type)
                    VersionDataWrapper<List<CompareItemModel>>(needWork , ++_bookListVersion)
                }
            } else {
                Logger.d(
                    logTag,
                    "initBookAndGroupDataObserver:data back! empty data!  homeId=$this"
                )
                null
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, VersionDataWrapper(emptyList(), 0))

    private var _bookListVersion: Int = 0

    private var isFirstShow = true

    private val refreshAction: () -> Unit = {
         viewModelScope.launch {
             // This guard skips a refresh while one is already running. viewModelScope runs on the
             // main dispatcher, so the check and the set below happen without interleaving.
             if(mutableRefreshing.value == true) {
                 return@launch
             }
             //加载中防抖
             mutableRefreshing.value = true
             refreshUiState()
             // The flag is cleared only after refreshUiState returns. Until then, repeated
             // pull-to-refresh calls are ignored.
             mutableRefreshing.value = false
         }
    }

    private val recentTexts = BoundedList<String>(3)

    private var latestBooks: MutableList<Book> = mutableListOf()

}
