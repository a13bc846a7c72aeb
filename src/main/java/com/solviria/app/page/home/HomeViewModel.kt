/*
 * Backs the home page's library shelf. It turns the repository's display book list, the library
 * groups and the chosen sort type into a versioned, sorted list of book and group items, and it
 * keeps an edit mode whose checked book and group ids decide which toolbar actions are enabled.
 * Data runs from repository flows through allBooksFlow and updateAllBooksToUiState into LiveData
 * the page observes. Taps come back through item callbacks, change the checked lists, and end in
 * refreshAllUiStates or handleWhenEditModeChanged, which recompute the title bar and button flags.
 * Deleting, sharing, importing, renaming, grouping and pinning run as viewModelScope coroutines
 * against the repositories and report through one-shot ConsumableHolder events. initPageData loads
 * the saved display mode and sort type, and loadAllBooks sets allBooksLoaded and starts the
 * long-lived collectors; until that flag is set, list updates are dropped.
 */
package com.solviria.app.page.home

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.IntentUtils
import com.readify.app.cn.R
import com.solviria.app.cbas.home.DisplayMode
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.enums.BookStatus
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
import com.solviria.app.page.group.MyLibraryInGroupActivity
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.data.model.share.ShareInfo
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import dialog.InputModel
import util.holder.ConsumableHolder
import java.text.Collator
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import relay.ValueRelay
import app.router.RouteHandler
import share.GenerateShareState
import share.SensitiveCheckState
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
import app.uistate.UiStateBase
import bookimport.BookImportAnalytics
import app.analytics.collection.CollectionTracker
import com.solviria.app.core.extensions.post
import com.solviria.app.extensions.checkUserSessionAndLogin
import com.solviria.app.page.computer.ComputerImportGuideActivity
import com.solviria.app.page.search.normal.SearchBooksActivity
import homestate.toBannerUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import service.ServiceManager
import state.StateHolder
import dialog.TextValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.solviria.app.extensions.getDisplayStyle
import com.solviria.app.extensions.isCheckedInMode
import com.solviria.app.core.extensions.updateLiveDataValue
import com.solviria.app.data.model.enums.LoginType
import eventbus.EventBus
import action.Action
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.data.router.RouteSource
import com.solviria.app.extensions.withServerConfig
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.reader.data.model.share.ShareBook
import locator.ServiceLocator
import app.router.RouteRequest
import tracker.HomeTracker
import com.solviria.app.core.utils.SortKeyUtil
import dialog.DialogButton
import dialog.DialogParams
import dialog.DialogSection
import dialog.InputFieldState
import app.uistate.ShelvesSortUiState
import app.uistate.ShowImportChoiceDialogUiState
import pagestate.PageState
import search.SearchAnalytics
import android.util.Log
import com.solviria.app.extensions.toListItemState
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import com.solviria.app.extensions.launchLogged
import homeui.HomeHeaderUiState
import language.LanguageHelper
import dialog.DialogHandle
import kotlinx.coroutines.flow.combine
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.extensions.launchWithUserCheck
import category.CategoryTracker
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.page.book.cover.ChangeBookCoverActivity
import com.solviria.app.page.category.BookAllCategoryActivity
import com.solviria.app.reader.preference.ReaderPreference
import dialog.DialogAction
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.cbas.home.CbasUserType
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import com.solviria.app.reader.page.uistate.MenuPopupState
import app.uistate.HomeLifecycleState
import app.uistate.ShelvesSortMenuItem
import jf.HomeEventTracker
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import lf.BaseEventTracker
import dialog.DialogRequest
import dialog.DialogTitle
import androidx.lifecycle.asFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.lifecycle.MediatorLiveData
import navigation.NavigationRequest
import com.solviria.app.data.model.mapper.toLibraryGroupEntity
import com.solviria.app.data.model.mapper.toLibraryGroupInfo
import search.prompt.LoadAiSearchExamplePromptsTask

/**
 * Every collaborator arrives through the constructor. bookIdFlow is invoked only by onClickPinBtn,
 * to stamp one pin time on a batch, and by default it returns the current wall-clock millis, so
 * passing another function changes the pin times written to books.
 */
class HomeViewModel(
    private val context: Context,
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
    private val adManager: RouteHandler,
    private val uiActionDispatcher: UiActionDispatcherImpl,
    private val ttsRepository: ITtsRepository,
    private val appConfigRepository: AppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository,
    private val recommendRepository: IRecommendRepository,
    private val readingStatRepository: IReadingStatRepository,
    private val shareUserCase: ShareUserCase,
    private val appPreference: IAppPreference,
    private val bookIdFlow: () -> Long = { System.currentTimeMillis() },
) : BaseViewModel() {

    private var isEditModeTemp: Boolean = false

    private var bookCount = 0
    private var currentJob: Job? = null

    // Lateinit: setExamplePrompts assigns it on each prompt rotation, and reading it before the
    // first assignment throws UninitializedPropertyAccessException.
    private lateinit var examplePrompts: List<ExamplePrompt>

    private var shareJob: Job? = null

    private var currentBookId: String? = null

    // Switches filterRecentBooks between its recent-books view and the unfiltered list.
    private var isEditMode2: Boolean = false

    private var coverUri: Uri? = null

    companion object {
        /**
         * Pause in milliseconds after each search-bar prompt change in
         * startAutoUpdateSearchPrompt's loop, so the hint changes at most once every 5 seconds.
         */
        private const val UPDATE_SEARCH_PROMPT_DELAY = 5000L

        /**
         * Installed as each group item's visibilityPredicate by createGroupUiState. It always
         * sends the select analytics event, but it enters edit mode only when not already editing,
         * with this group pre-checked when it is checkable and nothing checked otherwise, and it
         * returns true only in that case. Example: not editing, checkable group 5 gives
         * enterEditMode([], [5]) and true; already editing gives false and no state change.
         */
        private fun applyGroupSelection(model: HomeViewModel, homeBookGroupUiState: HomeAllBookGroupUiState): Boolean {
            EventBus.get(BookImportAnalytics::class.java).trackSelect()
            var changed = false
            if (!model.isEditMode.value) {
                val list = if (homeBookGroupUiState.isCheckable) {
                    val localGroupInfo = homeBookGroupUiState.groupInfo
                    listOf(localGroupInfo.groupId)
                } else {
                    emptyList()
                }
                model.enterEditMode(emptyList(), list)
                changed = true
            }
            return changed
        }


        private const val MAX_RECENT_BOOK_COUNT = 8

        /**
         * Save handler of the book rename dialog built in startRename. The raw dialog text,
         * untrimmed, becomes the new title, while the author read when the dialog opened is passed
         * back unchanged, so only the title changes here; renameBook then rejects an empty title.
         */
        private fun onRenameConfirm(
            input: InputModel,
            viewModel: HomeViewModel,
            bookId: String,
            oldBookTitle: String,
            newAuthor: String
        ) {
            val inputText = input.text()
            Logger.d(
                viewModel.logTag,
                "showRenameDialog click confirm: inputText=$inputText"
            )
            viewModel.renameBook(bookId, oldBookTitle, inputText, newAuthor)
        }

        private fun onRenameCancel(viewModel: HomeViewModel) {
            Logger.d(viewModel.logTag, "showRenameDialog click cancel")
        }
    }

    // Gate for list building: updateAllBooksToUiState drops calls while it is false,
    // checkGuestOnboardingEligibility waits for it, and setGroupId uses it to decide whether the
    // shelf still needs loading. Only loadAllBooks sets it, and nothing clears it.
    private var allBooksLoaded: Boolean = false

    // Set by checkGuestOnboardingEligibility once a check passes the login-type test. Nothing here
    // resets it, so later triggers skip the onboarding decision for the rest of this ViewModel's
    // life.
    private var isRefreshing = false

    var pendingGroupId: Int? = null

    // Group whose page this ViewModel shows, or null for the whole shelf. A non-null id makes
    // allBooksFlow emit only that group's books, gives the title bar the group's name, and routes
    // analytics to CollectionTracker instead of BookImportAnalytics.
    private var selectedGroupId: Int? = null

    private var editMode3: Boolean = false

    // True only when initPageData was first called with fromHomeActivity true.
    // checkGuestOnboardingEligibility does nothing while it is false, so a ViewModel first set up
    // through setGroupId never starts guest onboarding.
    private var isFirstLoad2: Boolean = false

    // The explicit getTtsControlBarViewModel() would clash with this property's generated getter
    // of the same JVM name, hence the @get:JvmName. The bar model is built eagerly with this
    // ViewModel and receives the same book and TTS repositories.
    @get:JvmName("ttsControlBarViewModelValue")
    val ttsControlBarViewModel: TtsControlBarViewModel = TtsControlBarViewModel(
        context,
        this,
        bookRepository,
        ttsRepository,
        readerModuleAccessor,
    )

    private val mutableBannerState: MutableLiveData<HomeTitleUiState> = MutableLiveData()

    val bannerState: LiveData<HomeTitleUiState> = mutableBannerState

    // Search bar state despite the name: updateSearchBarUiState writes a hint plus the search-bar
    // click action here, and homeUiState and getHomeUiState expose it.
    private val bannerLiveData: MutableLiveData<HomeSearchBarUiState> = MutableLiveData()

    private val bookListState: LiveData<HomeSearchBarUiState> = bannerLiveData

    // Banner cards built by updateBannerItemUiStateList, exposed through allBooks2 as bookShelves
    // and getBookShelves.
    private val bannerItemUiStates: MutableLiveData<List<HomeBannerItemUiState>> = MutableLiveData()

    private val allBooks2: LiveData<List<HomeBannerItemUiState>> = bannerItemUiStates

    // asLiveData collects the server flag only while the LiveData has an active observer, so its
    // value stays null until homeBannerObserver is registered in
    // initPageDataAfterGetAllBookDisplayMode. onCleared removes that observer.
    private val bannerEnabled: LiveData<Boolean> = serverConfigRepository.getShowHomeBannerFlow().asLiveData()

    // Kept in a field so onCleared can remove the same instance that observeForever registered.
    private val homeBannerObserver = Observer<Boolean> { onHomeBannerChanged(it) }

    // Emits the popup only when there is a non-empty user id, a config, and no shown mark in the
    // preference under the key userId_configId; otherwise it emits null. Example: user u1 and
    // config id 9 give the key u1_9, and once saveShownPopupConfig stores that key, the popup is
    // filtered out the next time either source flow emits. stateIn starts collecting on the first
    // subscriber and begins at null.
    private val popupConfigFlow: Flow<PopupConfig?> = combine(
        serverConfigRepository.getPopupConfigFlow(),
        userRepository.getLoginInfoFlow(),
    ) { config, loginInfo ->
        if (loginInfo.userId.isEmpty() || config == null) null
        else {
            val uniqueId = "${loginInfo.userId}_${config.id}"
            val hasShow = this.appPreference.hasShownPopupConfig(uniqueId)
            Logger.d(logTag,"popupCombine: uniqueId=$uniqueId, hasShow=$hasShow")
            if(!hasShow) config else null
        }
    }.distinctUntilChanged().stateIn(viewModelScope, SharingStarted.Lazily, null)

    // Title bar state rebuilt by updateTitleBarUiState and exposed as titleBarUiState.
    private val allBooksTitleBarUiState: MutableLiveData<HomeAllBooksTitleBarUiState> = MutableLiveData()

    private val bookSheet: LiveData<HomeAllBooksTitleBarUiState> = allBooksTitleBarUiState

    // Flat book items for the current display mode, posted by updateAllBooksToUiState. It is one
    // of allBooksFlow's three inputs, and handleClickAllBookItem, startRename, onClickBookInfoBtn
    // and onBookCheckedChanged look up checked books in it by id.
    private val bookListState2: MutableLiveData<HomeAllBookListUiState> = MutableLiveData()

    private val bookListState3: LiveData<HomeAllBookListUiState> = bookListState2

    // The merged, sorted list of top-level books and group items from allBooksFlow. Select-all and
    // onGroupCheckedChanged work on it, and the page reads it through getVisibleItems and
    // allBookListUiState.
    private val allBookItems: MutableLiveData<List<CompareItemModel>> = MutableLiveData()

    private val bookItems: LiveData<List<CompareItemModel>> = allBookItems

    // Maps a group id to that group's sorted book items and is rebuilt on every allBooksFlow
    // emission. Groups without books have no entry, so share counting and delete expansion use
    // mapNotNull or fall back to an empty list.
    private var bookGroupMap: Map<Int, List<HomeAllBookUiState>> = emptyMap()

    // Latest group list from the repository, set by the group collector in
    // initBookAndGroupDataObserver; onClickAddGroupBtn checks it for emptiness through groupList.
    private val libraryGroups: MutableLiveData<List<LibraryGroupInfo>> = MutableLiveData()

    private val groupList: LiveData<List<LibraryGroupInfo>> = libraryGroups

    private val bookIndexMap: MutableMap<String, Int> = mutableMapOf()

    private val checkEvent: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    private val booleanEvent: LiveData<ConsumableHolder<Boolean>> = checkEvent

    // Posted with the new edit-mode flag on every change and exposed as loadingEvent2.
    private val editModeEvent: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    private val booleanEventLiveData: LiveData<ConsumableHolder<Boolean>> = editModeEvent

    // Pin button enabled flag despite its name: updatePinBtnEnable sets it, getAddBookEnabled
    // exposes it and onClickPinBtn checks it.
    private val mutableLoading: MutableLiveData<Boolean> = MutableLiveData()

    private val loading: LiveData<Boolean> = mutableLoading

    // Carries two meanings. updatePinBtnEnable stores here whether the newest picked item is
    // pinned (exposed as pinned and read by onClickPinBtn), and refreshAction uses it as its
    // in-progress flag.
    private val mutableRefreshing: MutableLiveData<Boolean> = MutableLiveData(false)

    private val refreshing: LiveData<Boolean> = mutableRefreshing

    // Delete button enabled flag, exposed as deleteEnabled; onClickDeleteBooksBtn checks it first.
    private val deleteButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()

    private val emptyState: LiveData<Boolean> = deleteButtonEnabled

    // Rename enabled flag: true only for exactly one checked group and no books. It is exposed as
    // getBookTabVisible, and startRename and onRenameOrInfoClicked use it to choose group rename
    // over book info.
    private val mutableFlagTwo: MutableLiveData<Boolean> = MutableLiveData()

    private val bookTabVisible: LiveData<Boolean> = mutableFlagTwo

    // Book info button flag, exposed as getLoadingState and checked by onClickBookInfoBtn.
    private val bookInfoButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()

    private val flagThree: LiveData<Boolean> = bookInfoButtonEnabled

    // Cover button flag, exposed as getBookCoverEnabled and checked by onClickCoverBtn.
    private val coverButtonEnabled: MutableLiveData<Boolean> = MutableLiveData()

    private val flagFour: LiveData<Boolean> = coverButtonEnabled

    // Share button flag from updateShareBtnEnable, exposed as shareEnabled; shareCheckedBooks does
    // nothing unless it is true.
    private val mutableAddDirEnable: MutableLiveData<Boolean> = MutableLiveData()

    private val addDirEnable: LiveData<Boolean> = mutableAddDirEnable

    // True when the login type is GUEST. Like the other asLiveData values, it stays null until
    // something observes it.
    private val loginTypeState: LiveData<Boolean> = run {
        userRepository.getLoginTypeFlow()
            .map { loginType -> loginType == LoginType.GUEST }.asLiveData()
    }

    // Add-to-group flag from updateAddDirButtonEnable, exposed as groupingEnabled and checked by
    // onClickAddGroupBtn.
    private val mutableAddDirButton: MutableLiveData<Boolean> = MutableLiveData()

    private val addDirButton: LiveData<Boolean> = mutableAddDirButton

    // Starts true; handleWhenEditModeChanged posts the inverse of edit mode here.
    private val isNormalMode: MutableLiveData<Boolean> = MutableLiveData(true)

    private val editMode: LiveData<Boolean> = isNormalMode

    private val editModeFlag: MutableLiveData<Boolean> = MutableLiveData()

    private val flagEight: LiveData<Boolean> = editModeFlag

    // Carries the import choice dialog state; navigateEvent forwards everything set here.
    private val mutableBookDetail: MutableLiveData<ConsumableHolder<UiStateBase>> = MutableLiveData()

    private val bookDetail: LiveData<ConsumableHolder<UiStateBase>> = mutableBookDetail

    // Null until initPageData loads the saved mode, so readers fall back either to
    // HomeAllBookDisplayMode.default or to GRID. Its observeForever registration makes every
    // change run handleDisplayModeChanged.
    private val displayMode: MutableLiveData<HomeAllBookDisplayMode> = MutableLiveData()

    // Starts at the default type and is replaced by the saved type in initPageData. As an
    // allBooksFlow input, every new value re-sorts the shelf.
    private val sortTypeFlow: MutableStateFlow<ShelvesSortType> = MutableStateFlow(ShelvesSortType.ofDefault())

    // Used as the middle tiebreaker in compareNames. At PRIMARY strength, strings that differ only
    // in case or accents compare equal, so such names fall through to the final case-insensitive
    // comparison.
    private val collator: Collator = Collator.getInstance(Locale.getDefault()).apply {
        // 比较强度：PRIMARY
        strength = Collator.PRIMARY
    }

    private val uiStateFlow: MutableStateFlow<SearchPromptUpdateState> = MutableStateFlow(SearchPromptUpdateState())

    // Share disclaimer dialog, set by showShareDisclaimerDialog and exposed as remindDialogEvent.
    private val eventLiveData: MutableLiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()

    private val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>> = eventLiveData

    // Sensitive-content dialog from sensitiveCheck, exposed as getShareResultEvent and
    // shareResultEvent.
    private val bookInfoEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()

    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>> = bookInfoEvent

    // Delete confirmation dialogs from all three show methods, exposed as deletePreCheckEvent; a
    // newer dialog replaces one not yet delivered.
    private val deleteDialog: MutableLiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = MutableLiveData()

    private val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = deleteDialog

    private val bookActionState: MutableLiveData<ConsumableHolder<GenerateShareState>> = MutableLiveData()

    val shareEvent: LiveData<ConsumableHolder<GenerateShareState>> = bookActionState

    // Book info edit dialog from onClickBookInfoBtn, exposed as bookInfoEditEvent.
    private val bookInfoOpenEvent: MutableLiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>> = MutableLiveData()

    private val importEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>> = bookInfoOpenEvent

    private val finishEvent: MutableLiveData<ConsumableHolder<Unit>> = MutableLiveData()

    private val errorEvent: LiveData<ConsumableHolder<Unit>> = finishEvent

    // Guest onboarding start target, GUIDE or SOURCE, from checkGuestOnboardingEligibility,
    // exposed as onboardingStartTarget.
    private val coverNavEvent: MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>> = MutableLiveData()

    val onboardingStartTarget: LiveData<ConsumableHolder<GuestOnboardingStartTarget>> = coverNavEvent

    private val mutableLoginEvent: MutableLiveData<ConsumableHolder<Unit>> = MutableLiveData()

    private val loginEvent: LiveData<ConsumableHolder<Unit>> = mutableLoginEvent

    // The single edit-mode flag. As a StateFlow it ignores a repeated value, and a new collector
    // receives the current value at once, so the collector in
    // initPageDataAfterGetAllBookDisplayMode runs handleWhenEditModeChanged right after it starts.
    private val isEditMode: MutableStateFlow<Boolean> = MutableStateFlow(false)

    // Checked book ids in the order they were checked; getOrderedBooks keeps this order.
    // enterEditMode and exitEditMode clear it.
    private val checkedBookIds: MutableList<String> = mutableListOf()

    // Checked group ids, kept in checking order and cleared the same way as checkedBookIds.
    private val checkedGroupIds: MutableList<Int> = mutableListOf()

    // The checked books and groups as HomeBanner entries, newest pick first. getPinnedState walks
    // it from the front, so the most recent pick still on the shelf sets the pin button's state.
    private val bannerItems: MutableList<HomeBanner> = mutableListOf()

    // Default search hint, shown whenever a prompt rotation returns no example prompt.
    private val currentBookId2: String = context.getString(R.string.str_search_by_title_author_or_description)

    private val bookItems2: MutableLiveData<List<HomeCategoryUiState>> = MutableLiveData()

    private val bannerList: LiveData<List<HomeCategoryUiState>> = bookItems2

    // Recommended books from setRecommendBooks, exposed as categoryList and getCategoryList.
    private val bannerItems2: MutableLiveData<List<HomeRecommendBookUiState>> = MutableLiveData()

    private val bannerItems3: LiveData<List<HomeRecommendBookUiState>> = bannerItems2

    private val mutableLoadingState: MutableLiveData<Boolean> = MutableLiveData(false)

    private val loadingState: LiveData<Boolean> = mutableLoadingState

    // Today's reading stats, starting at initial(). requestReadingStats posts here from any
    // thread, and the value is exposed as bookCountState, getBookCountState and getHeaderState.
    private val headerState: MutableLiveData<HomeReadingStatsUiState> = MutableLiveData(HomeReadingStatsUiState.initial())

    val bookCountState: LiveData<HomeReadingStatsUiState> = headerState

    private val mutableRenameDialog: MutableLiveData<Boolean> = MutableLiveData(true)

    private val isEmptyState: LiveData<Boolean> = mutableRenameDialog

    // Show or hide request for the group picker: true from onClickAddGroupBtn, false after a
    // successful move. It is exposed as selectGroupEvent and also observed forever for logging.
    private val mutableImportEvent: MutableLiveData<ConsumableHolder<SelectGroupState>> = MutableLiveData()

    private val readerEvent: LiveData<ConsumableHolder<SelectGroupState>> = mutableImportEvent

    private val confirmEvent: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    private val confirmEventLive: LiveData<ConsumableHolder<Boolean>> = confirmEvent

    /**
     * 合并书籍列表、分组数据与排序方式，生成带版本号的展示列表。
     */
    private val allBooksFlow: StateFlow<VersionDataWrapper<out List<CompareItemModel>>?> =
        combine(
            bookListState2.asFlow(),
            bookRepository.getLibraryGroupRepository().getAllDisplayGroupListWrapperFlow(),
            sortTypeFlow,
        ) { e, groupData , type ->
            val groupVersion = groupData.version
            // A group version of 0 means the groups have not loaded, and a null book state means
            // no list was posted yet. Either case yields null, which the collector in
            // initBookAndGroupDataObserver ignores, so the shelf keeps its last list. Otherwise
            // books with a selectedGroupId go into per-group buckets and the rest stay top-level.
            // Example: book A without a group, B and C in group 3, groups [3, 4] give a top level
            // of A, group 3 holding B and C, and group 4 with no books.
            if (groupVersion > 0 && e != null) {
                val data = e.list
                val groupList = groupData.data
                Logger.d(
                    logTag,
                    "initBookAndGroupDataObserver:data back! sizeBook=${data?.size} groupSize=${groupList?.size} groupVersion=${groupData.version}  homeId=$this"
                )
                // Top-level items: ungrouped books now, group items appended further down.
                val newList = arrayListOf<CompareItemModel>()
                val categorizedBooks = HashMap<Int, MutableList<HomeAllBookUiState>>()
                data.forEach { book ->
                    if (book.selectedGroupId != null) {
                        val groupBooks = categorizedBooks[book.selectedGroupId] ?: ArrayList()
                        groupBooks.add(book)
                        // The !! is covered by the null check above. The bucket is stored back
                        // because a new ArrayList is made for a group's first book.
                        categorizedBooks[book.selectedGroupId!!] = groupBooks
                    } else {
                        newList.add(book)
                    }
                }

                //初始化需要排序
                categorizedBooks.keys.forEach { groupId ->
                    val books = categorizedBooks[groupId] ?: emptyList()
                    // Each bucket is sorted with sortBooks, so a group's books follow the same
                    // sort type as the shelf.
                    categorizedBooks[groupId] = books.getSortedBookList(type).toMutableList()
                }
                // Replaced on every emission, including ones that end up showing a single group.
                bookGroupMap = categorizedBooks
                //如果已经选择展示分组，只关注该分组即可
                if (selectedGroupId != null) {
                    // On a group page, only that group's books are emitted, with no group items.
                    val list = data.filter { it.selectedGroupId == selectedGroupId }.getSortedBookList(type)
                    // Every emission takes a fresh version, even when the list equals the previous
                    // one.
                    VersionDataWrapper<List<CompareItemModel>>(list , ++_bookListVersion)
                } else {

                    // Every group gets an item, including empty ones, whose setBooks receives
                    // null. The item's check mark and background come from checkedGroupIds and the
                    // display mode at this moment.
                    groupList.forEach {
                        //将全部分组加进来
                        newList +=
                            createGroupUiState(it, currentDisplayMode).apply {
                                setBooks(
                                    categorizedBooks[it.groupId],
                                )
                            }
                    }
                    // Books and groups are sorted together by sortShelfItems, which puts items
                    // marked selected first.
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

    private var isFirstLoad = false

    // Refresh with a guard: a call while the flag is already true returns, and otherwise the flag
    // stays true until refreshUiState returns.
    private val refreshAction: () -> Unit = {
         viewModelScope.launch {
             if(mutableRefreshing.value == true) {
                 return@launch
             }
             //加载中防抖
             mutableRefreshing.value = true
             refreshUiState()
             mutableRefreshing.value = false
         }
    }

    private val keyRelay: ValueRelay<String> = ValueRelay(3)

    // Books resolved for the current batch share by shareBooksBatch. createShare compares its size
    // with the number shared, and trackBatchShareResult reports its titles.
    private var allBooks: List<Book> = emptyList()

    // Outcome of a batch share as reported to the trackers. toString returns displayName, so the
    // reported labels are succeed, partSucceed, Restricted, uploadFailed and canceled.
    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled")
            ;

        override fun toString() = displayName
    }

    // Hides the loading shown by sensitiveCheck and, on success, starts a text share intent
    // carrying the link. The result is Succeed when every resolved book was shared and PartSucceed
    // otherwise; any other result reports Canceled and shows the failure toast. Example: 5 books
    // resolved, 2 held back as sensitive, 3 shared gives PartSucceed.
    private suspend fun createShare(bookIds: List<String>, shared: Result<ShareInfo>? = null) {
        val result = shared ?: shareUserCase.generateShare(bookIds)
        Logger.d(logTag, "createShare: result=$result")
        hideLoading()
        if (result is Result.Success) {
            val info: ShareInfo = result.data

            context.startActivity(
                IntentUtils.getShareTextIntent(
                    info.url
                )
            )

            val succeedResult: BathShareResult = if (bookIds.size == allBooks.size) {
                BathShareResult.Succeed
            } else {
                BathShareResult.PartSucceed
            }
            reportBatchShare(succeedResult)
            return
        }
        reportBatchShare(BathShareResult.Canceled)
        showToast(R.string.str_generate_share_failed)
    }

    // Replaces the whole selection and then flips the flag, so the edit-mode collector's refresh
    // sees the new ids. When already editing, updateEditMode returns early and no refresh follows;
    // each of the three callers calls this only outside edit mode.
    private fun enterEditMode(
        defaultCheckedBookIdList: List<String>,
        defaultBookGroupIdList: List<Int>
    ) {
        Logger.d(
            logTag,
            "enterEditMode: defaultCheckedBookIdList=$defaultCheckedBookIdList"
        )
        checkedBookIds.clear()
        checkedBookIds.addAll(defaultCheckedBookIdList)
        checkedGroupIds.clear()
        checkedGroupIds.addAll(defaultBookGroupIdList)
        bannerItems.clear()
        // Books go in before groups. Example: books [b1, b2] and group [7] give [Book b1, Book b2,
        // Group 7], so getPinnedState looks at b1 first.
        bannerItems.addAll(defaultCheckedBookIdList.map { HomeBanner.BookItem(it) })
        bannerItems.addAll(defaultBookGroupIdList.map { HomeBanner.GroupItem(it) })
        updateEditMode(true)
    }

    // Clearing the lists before updateEditMode lets the rebuilt list and button flags show nothing
    // checked.
    private fun exitEditMode() {
        if (!isEditMode.value) {
            return
        }
        Logger.d(logTag, "exitEditMode")
        checkedBookIds.clear()
        checkedGroupIds.clear()
        bannerItems.clear()
        updateEditMode(false)
    }

    // A null choice toggles the current mode, with an unset mode counting as the default, so LIST
    // becomes GRID and GRID becomes LIST. The new value drives the display-mode observer, and
    // saving it runs in a coroutine without waiting.
    private fun switchDisplayMode(userSelectMode: HomeAllBookDisplayMode?) {
        val currentMode = displayMode.value ?: HomeAllBookDisplayMode.default
        val targetMode = userSelectMode ?: when(currentMode) {
            HomeAllBookDisplayMode.GRID -> HomeAllBookDisplayMode.LIST
            HomeAllBookDisplayMode.LIST -> HomeAllBookDisplayMode.GRID
        }
        AnalyticsUtil.reportEvent("rdify_ainvest_readifyHome_libraryToolbar_viewSwitchBtn",
            mapOf("name" to if (targetMode == HomeAllBookDisplayMode.LIST) DisplayMode.LIST else DisplayMode.GRID)
        )
        Logger.d(logTag, "switchDisplayMode: targetMode=${targetMode}")
        displayMode.updateValue(targetMode)
        viewModelScope.launch {
            appConfigRepository.saveHomeAllBookDisplayMode(targetMode)
        }
    }

    // With isEditMode2 true, keeps normal books read at least once, newest read first, up to 8;
    // otherwise the list is returned as is. Example: 10 qualifying books give the 8 most recently
    // read.
    private fun filterRecentBooks(bookList: List<Book>): List<Book> {
        return if (isEditMode2) {
            bookList.filter { it.bookStatus == BookStatus.NORMAL && it.lastReadAtMillis > 0 }
                .sortedWith(RecentBookComparator())
                // 仅展示最近阅读的 8 本书，不是全部
                .take(MAX_RECENT_BOOK_COUNT)
        } else {
            bookList
        }
    }

    // Non-clickable items are ignored. In edit mode the item is looked up by id in bookListState2,
    // so a missing id does nothing; a found item has its checked state flipped and the toolbar
    // flags recomputed. Outside edit mode the book opens in the reader.
    private fun handleClickAllBookItem(homeAllBookUiState: HomeAllBookUiState) {
        Logger.i(logTag, "handleClickAllBookItem: homeBookUiState=${homeAllBookUiState}")
        if (!homeAllBookUiState.isClickable) {
            Logger.w(
                logTag,
                "handleClickAllBookItem: current book can't click: bookId=${homeAllBookUiState.bookId}"
            )
            return
        }
        if (isEditMode.value) {
            if (!homeAllBookUiState.showCheckBox) {
                Logger.w(
                    logTag,
                    "handleClickAllBookItem: current book can't checked: bookId=${homeAllBookUiState.bookId}"
                )
                return
            }
            val bookState = bookListState2
                .value?.list?.find {
                    it.bookId == homeAllBookUiState.bookId
                }
            if (bookState == null) {
                return
            }
            updateBookChecked(
                bookState = bookState,
                isChecked = !bookState.isCheckedState
            )
            refreshAllUiStates()
        } else {
            val bookId = homeAllBookUiState.bookId
            Logger.d(logTag, "handleClickAllBookItem: bookId=$bookId")
            handleBookClick(bookId = bookId)
        }
    }

    // Enabled only while editing with at least one book and no group checked. Example: 2 books and
    // 1 group give false.
    private fun updateAddDirButtonEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        val enable = isEditMode &&
                checkedBookSize > 0 &&
                checkedGroupSize == 0
        if (mutableAddDirButton.value != enable) {
            Logger.i(
                logTag,
                "updateAddDirBtnEnable: ${mutableAddDirButton.value} -> $enable, " +
                        "isEditMode=$isEditMode, " +
                        "checkedBookSize=$checkedBookSize, " +
                        "checkGroupSize=$checkedGroupSize"
            )
        }
        mutableAddDirButton.updateValue(enable)
    }

    // Searches the current group list snapshot; returns null when the list has no data or no group
    // with that id.
    private fun findGroupById(groupId: Int): LibraryGroupInfo? {
        return bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data?.find { it.groupId == groupId}
    }

    // Outside edit mode a tap opens the group page. Inside edit mode, a group without a checkbox
    // is ignored, and any other group is toggled and the flags recomputed.
    private fun handleClickBookGroupItem(groupState: HomeAllBookGroupUiState) {
        val groupId = groupState.groupInfo.groupId
        Logger.i(logTag, "handleClickBookGroupItem: homeBookUiState=${groupId}")
        if (isEditMode.value) {
            if (!groupState.isShowCheckBox) {
                Logger.w(
                    logTag,
                    "handleClickBookGroupItem: current book can't checked: bookId=${groupId}"
                )
                return
            }
            setGroupChecked(
                groupState = groupState,
                isChecked = !groupState.isChecked
            )
            refreshAllUiStates()
        } else {
            // 进入分组详情页
            startActivity(MyLibraryInGroupActivity.newIntent(groupState.groupInfo.groupId))
        }
    }

    // Orders by lastReadAtMillis descending, so the most recently read book comes first.
    private class RecentBookComparator : Comparator<Book> {

        override fun compare(o1: Book, o2: Book) = o2.lastReadAtMillis.compareTo(o1.lastReadAtMillis)
    }

    // buildSearchParams hands its recent() values to the search page.
    private val errorMessageEvent: StateHolder<String> = StateHolder()

    private var updateAllBooksJob: Job? = null

    // Last list handed to bookListState2 by updateAllBooksToUiState.
    private var displayBookList: List<Book>? = null

    // 是否初始化过数据
    private var isPageInitialized = false

    private var pendingReload = false

    // 添加一个 Job 引用来管理协程
    private var updateJob: Job? = null

    // Set together with selectedGroupId by selectGroupIndex. The more menu's delete and rename act
    // on this group and do nothing while it is null.
    private var moreMenuGroupId: Int? = null

    // isStart is true between onResume and onPause.
    private val mStateFlow: MutableStateFlow<HomeLifecycleState> = MutableStateFlow(HomeLifecycleState())

    private val _menuPopupEvent: MutableLiveData<ConsumableHolder<MenuPopupState>> = MutableLiveData()

    // Raised by one on each non-null allBooksFlow emission, so each wrapper carries a larger
    // version than the one before.
    private var _bookListVersion: Long = 0

    // Lets checkReviewRatingDialogOnHomeVisible start its check only once per ViewModel.
    private var isFirstShow = true

    private fun updateTitleBarUiState() {
        val isEditMode = this.isEditMode.value
        // The edit-mode title counts books and groups together: 2 books and 1 group give the
        // selected label followed by （3）, and a count of 0 shows the bare label. Outside edit
        // mode, a group page shows the group's name, falling back to the library label when the
        // group is gone, and the shelf shows the library label as a resource.
        val checkedCount = checkedBookIds.size + checkedGroupIds.size
        val allCheckedSelectable = isAllCheckedSelectable()

        val titleValue: TextValue = if (isEditMode) {
            val baseTitle = context.getString(R.string.str_selected)
            val title = if (checkedCount <= 0) {
                baseTitle
            } else {
                "$baseTitle（$checkedCount）"
            }
            TextValue.Text(title)
        } else {
            val groupId = selectedGroupId
            if (groupId != null) {
                val groupInfo = findGroupById(groupId)
                val title = groupInfo?.name ?: context.getString(R.string.str_library)
                TextValue.Text(title)
            } else {
                val title = R.string.str_library
                TextValue.Res(title)
            }
        }

        // The select-all label switches to its other text once isAllCheckedSelectable reports
        // everything checked; toggleSelectAll uses the same test to choose between checking and
        // unchecking.
        val selectAllTitleRes = if (allCheckedSelectable) {
            R.string.str_notedetail_cselectall
        } else {
            R.string.str_notedetail_selectall
        }

        // The select-all button shows only while editing on a group page; the select and
        // mode-switch buttons show only outside edit mode.
        val allBooksTitleBarUiState = HomeAllBooksTitleBarUiState(
            title = titleValue,
            isEditMode = isEditMode,

            selectAllTitle = TextValue.Res(selectAllTitleRes),
            onClickSelectAll = ::selectAllAction,
            selectAllButtonVisible = hasSelectedGroup() && isEditMode,

            onClickCancel = ::clickCancelAction,
            editModeCancelButtonVisible = isEditMode,

            onClickSelect = ::clickSelectButtonAction,
            selectButtonVisible = !isEditMode,

            selectModeButtonVisible = !isEditMode,

            bookModeButtonIcon = getBookModeIcon(),
            onClickDisplayModeSwitch = ::clickDisplayModeSwitchAction,
            isGridMode = isGridMode(),
        )

        // Logs only on change; the new state is posted either way.
        val oldUiState = this.allBooksTitleBarUiState.value
        if (hasStateChanged(oldUiState, allBooksTitleBarUiState)) {
            Logger.info(logTag, "updateAllBooksTitleBarUiState: isEditMode=$isEditMode, checkedBookSize=${checkedCount}")
        }
        this.allBooksTitleBarUiState post allBooksTitleBarUiState
    }

    private fun formatCreatedAt(createdAtMs: Long): String {
        if (createdAtMs <= 0) return ""
        // Non-positive times give an empty string; otherwise the English month-abbreviation
        // pattern is applied in the device's default time zone.
        val formatter = SimpleDateFormat("MMM d,yyyy", Locale.ENGLISH)
        return formatter.format(Date(createdAtMs))
    }

    private fun handleClickImportFromComputer() {
        Logger.info(logTag, "handleClickImportFromComputer")

        val intent = ComputerImportGuideActivity.createIntent()

        startActivity(intent)
    }

    // A tap on the current type does nothing. A new value re-sorts the shelf through allBooksFlow
    // right away, and its raw value is saved in a coroutine.
    private fun onClickShelvesSortType(sortType: ShelvesSortType) {
        if (sortTypeFlow.value == sortType) {
            return
        }
        Logger.debug(logTag, "onClickShelvesSortType: type=$sortType")

        sortTypeFlow.value = sortType

        viewModelScope.launch {
            appConfigRepository.saveShelvesSortType(sortType.value)
        }
    }

    private fun handleClickSearchForBooksOnline() {
        Logger.info(logTag, "handleClickSearchForBooksOnline")

        // The search page is opened from the block given to checkUserSessionAndLogin, with params
        // from buildSearchParams.
        checkUserSessionAndLogin(logTag, "handleClickSearchForBooksOnline", userRepository, appConfigRepository) {
            val intent = SearchBooksActivity.createIntent(getSearchParams())
            this@HomeViewModel.startActivity(intent)
        }
    }

    // Runs from the displayMode observer, including once at registration when a mode is already
    // set. Besides the flags, it rebuilds the book items, because each item stores the mode it was
    // built for.
    private fun handleDisplayModeChanged() {
        Logger.debug(logTag, "handleDisplayModeChanged")

        updateTitleBarUiState()
        updateRenameBtnEnable()
        updateCoverBtnEnable()
        updateDeleteBtnEnable()
        updateShareBtnEnable()
        updatePinBtnEnable()
        updateAddDirButtonEnable()
        updateBookInfoBtnEnable()
        val bookList = bookRepository.allDisplayBookListWrapperFlow.value.books
        updateAllBooksToUiState(bookList)
    }

    // Rebuilds the all-books list on the main thread; a newer call cancels the pending one.
    private fun updateAllBooksToUiState(bookList: List<Book>) {
        // Until allBooksLoaded is set, list updates are dropped rather than queued, so the first
        // render after it turns true must supply the list itself.
        if (!allBooksLoaded) {
            return
        }
        // Filtering happens before the launch, and the display mode is read once, so every item in
        // one post shares the same mode.
        val displayBooks = filterRecentBooks(bookList)
        updateAllBooksJob?.cancel()
        val displayMode = getAllBookDisplayMode()
        // Each item captures the current edit mode and checked ids through createBookUiState, so
        // the list must be rebuilt after either one changes, as handleWhenEditModeChanged does.
        updateAllBooksJob = viewModelScope.launch {
            displayBookList = displayBooks
            // postValue delivers on the main thread later, and several posts made before delivery
            // collapse to the last one.
            bookListState2.postValue(HomeAllBookListUiState(displayMode, displayBooks.map { createBookUiState(it, displayMode) }))
        }
    }

    // The list is rebuilt first because checkbox visibility is stored in each item when it is
    // built. The bottom bar is hidden while editing through tabBarVisible.
    private fun handleWhenEditModeChanged() {
        updateAllBooksToUiState(bookRepository.allDisplayBookListWrapperFlow.value.books)
        val editMode = isEditMode.value
        Logger.info(logTag, "handleWhenEditModeChanged:isEditMode=$editMode")
        editModeEvent post ConsumableHolder(editMode)
        isNormalMode post !editMode
        updateTitleBarUiState()
        updateRenameBtnEnable()
        updateCoverBtnEnable()
        updateDeleteBtnEnable()
        updateShareBtnEnable()
        updatePinBtnEnable()
        updateAddDirButtonEnable()
        setBottomBarVisible(!editMode)
        updateBookInfoBtnEnable()
    }

    private fun updateBannerItemUiStateList() {
        Logger.debug(logTag, "updateBannerItemUiStateList")

        // A false or still-unknown flag gives an empty list. Each card gets two callbacks: one
        // routes a tap through onClickBannerItem and the other rebuilds this list. setValue
        // requires the main thread.
        val itemUiStateList = if (bannerEnabled.value == true) {
            serverConfigRepository.bannerListFlow.value.map { it.toBannerUiState(
                context,
                ::relayBannerState,
                ::relayRefresh
            ) }
        } else emptyList()

        bannerItemUiStates.value = itemUiStateList
    }

    // Starts four collectors in viewModelScope; they run until the ViewModel is cleared.
    private fun initBookAndGroupDataObserver() {
        // The shelf shows the combined books and groups.
        viewModelScope.launch { allBooksFlow.collect { wrapper -> wrapper?.let { allBookItems.value = it.data } } }
        // 书籍数据初始化
        viewModelScope.launch {
            // Every book list emission rebuilds the flat list.
            displayBookListFlow.collect { bookListWrapper ->
                updateAllBooksToUiState(bookListWrapper.books)
            }
        }

        // 分组数据初始化
        viewModelScope.launch {
            // Asks the repository for the group list once; the collector below receives the
            // result.
            bookRepository.libraryGroupRepository.getAllDisplayGroupList()
        }

        viewModelScope.launch {
            // collectLatest cancels work still running for an older group list when a new one
            // arrives. The book list is rebuilt from the repository's current value as well.
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.collectLatest {
                // The group picker lists these groups.
                libraryGroups.value = it.data
                updateAllBooksToUiState(bookRepository.allDisplayBookListWrapperFlow.value.books)
            }
        }
    }

    // Recomputes the title bar and every button flag from the current selection without rebuilding
    // the list. Callers use it after single check changes, where the affected item was already
    // updated in place.
    private fun refreshAllUiStates() {
        updateTitleBarUiState()
        updateRenameBtnEnable()
        updateCoverBtnEnable()
        updateDeleteBtnEnable()
        updateShareBtnEnable()
        updatePinBtnEnable()
        updateBookInfoBtnEnable()
        updateAddDirButtonEnable()
    }

    private fun selectAllAction() {
        toggleSelectAll()
    }

    private fun clickCancelAction() {
        Logger.debug(logTag, "clickCancelAction")

        val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
        bookImportAnalytics.onClickCancel()

        exitEditMode()
    }

    // Analytics go to CollectionTracker on a group page and to BookImportAnalytics otherwise. Edit
    // mode then starts with nothing checked.
    private fun clickSelectButtonAction() {
        if (hasSelectedGroup()) {
            val collectionTracker: CollectionTracker = ServiceManager.get(CollectionTracker::class.java)
            collectionTracker.onClickSelect()
        } else {
            val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
            bookImportAnalytics.onClickSelect()
        }
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_libraryToolbar_selectButton")

        if (!isEditMode.value) {
            enterEditMode(emptyList(), emptyList())
        }
    }

    private fun clickDisplayModeSwitchAction(displayMode: HomeAllBookDisplayMode) {
        Logger.debug(logTag, "clickDisplayModeSwitchAction")

        val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
        bookImportAnalytics.onClickDisplayModeSwitch()

        switchDisplayMode(displayMode)
    }

    /** 从 banner 列表中移除一项。 */
    private fun removeItem(item: HomeBanner) {
        bannerItems.remove(item)
    }

    /** 更新书籍的勾选状态，并同步 banner 中书籍项。 */
    private fun updateBookChecked(bookState: HomeAllBookUiState, isChecked: Boolean) {
        // Returning when nothing changes keeps checkedBookIds free of duplicates and the pick
        // order intact.
        if (bookState.isCheckedState == isChecked) return
        bookState.isCheckedState = isChecked

        // An unset mode falls back to GRID for styling.
        val mode = displayMode.value ?: HomeAllBookDisplayMode.GRID

        bookState.setItemViewBgColor(getDisplayStyle(mode, isChecked))
        bookState.setShowCoverMaskView(isCheckedInMode(mode, isChecked))

        // 更新单个书籍项状态
        updateListItem("allBookList", bookState)

        // 同步勾选的书籍 id 与 banner 项
        if (isChecked) {
            // Only a book not yet in checkedBookIds is added, and it moves to the front of
            // bannerItems as the newest pick.
            if (!checkedBookIds.contains(bookState.bookId)) {
                checkedBookIds.add(bookState.bookId)
                bringItemToFront(HomeBanner.BookItem(bookState.bookId))
            }
        } else {
            // Unchecking drops the book from both lists; callers run refreshAllUiStates afterwards
            // to update the buttons.
            checkedBookIds.remove(bookState.bookId)
            removeItem(HomeBanner.BookItem(bookState.bookId))
        }
    }

    // Starts the long-lived collectors and forever observers. loadAllBooks, the only caller, sets
    // allBooksLoaded first, so the display-mode observer's immediate callback can already build
    // the list.
    private fun initPageDataAfterGetAllBookDisplayMode() {
        Logger.log(logTag, "initPageDataAfterGetAllBookDisplayMode")

        // user info changes
        viewModelScope.launch {
            userRepository.getUserInfoFlow().collect { }
        }
        // login type
        viewModelScope.launch {
            // Login type changes, and book list changes further down, both rerun the guest
            // onboarding check.
            userRepository.getLoginTypeFlow().collectLatest { checkGuestOnboardingEligibility() }
        }
        // reading time changes
        viewModelScope.launch {
            // Each reading stat change refetches today's stats; collectLatest drops a fetch still
            // running when a newer change arrives.
            readingStatRepository.getReadingStatChangedFlow().collectLatest { requestReadingStats() }
        }
        viewModelScope.launch { }
        viewModelScope.launch { }

        // From here bannerEnabled is active, and its first value triggers the first banner list
        // build.
        bannerEnabled.observeForever(homeBannerObserver)

        viewModelScope.launch {
            bookRepository.getAllDisplayBookListWrapperFlow().collectLatest { checkGuestOnboardingEligibility() }
        }
        viewModelScope.launch {
            bookRepository.getImportPrepareProcessDataFlow().collectLatest { }
        }
        // replaced books
        viewModelScope.launch {
            bookRepository.getUpdateBookFlow().collect { }
        }
        viewModelScope.launch {
            bookRepository.getBookIdChangeFlow().collect { }
        }
        viewModelScope.launch {
            // The StateFlow hands over its current value at once, so handleWhenEditModeChanged
            // runs right away and then on every change.
            isEditModeFlow.collectLatest { handleWhenEditModeChanged() }
        }

        // The group picker event is observed here only to log it; peek leaves it unconsumed.
        readerEvent.observeForever { handleReaderEvent(it) }
        // Registered after allBooksLoaded is set, so the immediate callback for an already loaded
        // mode rebuilds the list and the flags.
        displayMode.observeForever { onDisplayModeChanged(it) }

        // Loads the example prompts before collecting their group list.
        viewModelScope.launch {
            LoadAiSearchExamplePromptsTask(searchBooksRepository).loadExamplePrompts()
            searchBooksRepository.getExamplePromptGroupListFlow().collect { }
        }
        viewModelScope.launch {
            homeEventFlow.collect { }
        }

        // Book and group observers start last, with allBooksLoaded already true.
        initBookAndGroupDataObserver()
    }

    private fun renameBook(bookId: String, oldBookTitle: String, newBookTitle: String, newAuthor: String) {
        Logger.d(
            logTag,
            "renameBook: bookId=${bookId}, oldBookTitle=${oldBookTitle}, newBookTitle=${newBookTitle}, newAuthor=${newAuthor}"
        )
        // Analytics are sent before the empty check, so a rejected empty title is still tracked.
        if (hasSelectedGroup()) {
            EventBus.get(CollectionTracker::class.java).trackRenameBook(oldBookTitle, newBookTitle)
        } else {
            EventBus.get(BookImportAnalytics::class.java).trackRenameBook(oldBookTitle, newBookTitle)
        }
        AnalyticsUtil.trackEvent(
            "rdify_ainvest_readifyHome_popup_save",
            mapOf("name" to newBookTitle, "title" to oldBookTitle)
        )
        // Only an empty title is rejected; onClickBookInfoSave trims before calling, and the
        // rename dialog passes its text untrimmed.
        if (newBookTitle.isEmpty()) {
            Logger.e(logTag, "renameBook: newBookTitle is empty")
            return
        }
        // The loading indicator shown here is hidden after either outcome; success also reloads
        // books and groups.
        showLoading()
        viewModelScope.launch {
            val result = bookRepository.renameBook(bookId, newBookTitle, newAuthor)
            if (result is Result.Success) {
                reloadBooks()
                showToast(R.string.str_bookinfo_change_succ)
            } else {
                showToast(R.string.str_rename_failed)
            }
            hideLoading()
        }
    }

    // The value is only logged; updateBannerItemUiStateList reads bannerEnabled.value itself.
    private fun onHomeBannerChanged(show: Boolean?) {
        Logger.d(logTag, "showHomeBanner: show=${show}")
        updateBannerItemUiStateList()
    }

    // peek leaves the event unconsumed for other observers; only a true value counts as a finished
    // import.
    private fun onBookImportEvent(event: ConsumableHolder<Boolean>) {
        if (event.peek() == true) {
            EventBus.get(BookImportAnalytics::class.java).trackImportSucceed()
        }
    }

    private fun onDisplayModeChanged(mode: HomeAllBookDisplayMode) {
        handleDisplayModeChanged()
    }

    private fun updateEditMode(newEditMode: Boolean) {
        if (isEditMode.value == newEditMode) return
        Logger.i(logTag, "updateEditMode: ${isEditMode.value} -> ${newEditMode}")

        isEditMode.value = newEditMode
    }

    // Keeps the entry's position; an absent entry leaves the list unchanged.
    private fun replaceItem(old: HomeBanner, new: HomeBanner) {
        val index = bannerItems.indexOf(old)

        if (index >= 0) {
            bannerItems[index] = new
        }
    }

    private fun trackBatchShareResult(result: BathShareResult) {
        // allBooks holds every book resolved for the batch, including ones later held back as
        // sensitive. Titles join with commas and skip blank ones: A, a blank title and C give A,C.
        val resultName = result.toString()
        // Titles of the shared books, blank ones left out
        val titles = allBooks
            .filter { !it.title.isBlank() }
            .joinToString(",") { it.title }
        if (hasSelectedGroup()) {
            EventBus.get(CollectionTracker::class.java).trackBatchShareResult(resultName, titles)
        } else {
            EventBus.get(BookImportAnalytics::class.java).trackBatchShareResult(resultName, titles)
        }
    }

    private fun updateCoverBtnEnable() {
        val isEditMode = isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        // Enabled only while editing with exactly one book and no group checked, and only when
        // that book is still in the display list and is not an example book. Example: one checked
        // example book gives false, so its cover can't be changed.
        val firstBook = getOrderedBooks().firstOrNull()
        val isExampleBook = firstBook?.isExampleBook() == true
        val newValue =
            isEditMode && checkedBookSize == 1 && checkedGroupSize == 0 && firstBook != null && !isExampleBook
        Logger.i(
            logTag,
            "updateCoverBtnEnable: newValue=${newValue}, isEditMode=${isEditMode}, checkedBookSize=${checkedBookSize}, checkedGroupSize=${checkedGroupSize}"
        )
        updateLiveDataValue(coverButtonEnabled, newValue)
    }

    // Same as the cover rule without the presence and example-book checks, so an example book can
    // still open book info.
    private fun updateBookInfoBtnEnable() {
        val isEditMode = isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        val newValue = isEditMode && checkedBookSize == 1 && checkedGroupSize == 0
        Logger.i(
            logTag,
            "updateBookInfoBtnEnable: newValue=${newValue}, isEditMode=${isEditMode}, checkedBookSize=${checkedBookSize}, checkedGroupSize=${checkedGroupSize}"
        )
        updateLiveDataValue(bookInfoButtonEnabled, newValue)
    }

    /**
     * Whether every checkable book and group is already checked.
     */
    private fun isAllCheckedSelectable(): Boolean {
        // Only items in the merged list count: on the shelf that means ungrouped books and group
        // items, and on a group page that group's books.
        val items = allBookItems.value.orEmpty()
        val checkableBooks = items.filterIsInstance<HomeAllBookUiState>().filter { it.isCheckable }
        val checkableGroups = items.filterIsInstance<HomeAllBookGroupUiState>()
            .filter { it.isCheckable }

        // An empty list, or one with nothing checkable, never counts as all checked.
        if (checkableBooks.isEmpty() && checkableGroups.isEmpty()) {
            return false
        }

        // Example: two checkable books, both checked, and one unchecked checkable group give
        // false, so select-all will check the group.
        val allBooksInCheckedGroups = checkableBooks.all { checkedBookIds.contains(it.bookId) }
        if (!allBooksInCheckedGroups) {
            return false
        }

        if (checkableGroups.isEmpty()) {
            return true
        }

        return checkableGroups.all { checkedGroupIds.contains(it.groupInfo.groupId) }
    }

    private fun setGroupChecked(
        groupState: HomeAllBookGroupUiState,
        isChecked: Boolean,
    ) {
        // Returning when unchanged avoids a needless rebind of the item.
        if (groupState.isChecked == isChecked) return

        groupState.setChecked(isChecked)
        // An unset mode falls back to GRID here, while isGridMode and getCurrentDisplayMode fall
        // back to HomeAllBookDisplayMode.default.
        val displayMode = displayMode.value ?: HomeAllBookDisplayMode.GRID
        groupState.setItemViewBgColor(getDisplayStyle(displayMode, isChecked))
        groupState.setShowCoverMaskView(isCheckedInMode(displayMode, isChecked))
        // Sends the item to the page under the allBookList key, so only that row rebinds.
        notifyItemChanged("allBookList", groupState)

        val groupId = groupState.groupInfo.groupId
        val item = HomeBanner.GroupItem(groupId)
        if (isChecked) {
            // An id that is already checked returns here without moving its entry to the front.
            if (checkedGroupIds.contains(groupId)) return

            checkedGroupIds.add(groupId)
            bringItemToFront(item)
        } else {
            checkedGroupIds.remove(groupId)
            removeItem(item)
        }
    }

    // Any checked book or group enables delete; groups count here even when empty, while share
    // counts books.
    private fun updateDeleteBtnEnable() {
        val isEditMode = isEditMode.value
        val checkedBookSize = checkedBookIds.size + checkedGroupIds.size
        val newValue = isEditMode && checkedBookSize > 0

        if (deleteButtonEnabled.value != newValue) {
            Logger.i(
                logTag,
                "updateDeleteBtnEnable: ${deleteButtonEnabled.value} -> ${newValue}, isEditMode=${isEditMode}, checkedBookSize=${checkedBookSize}"
            )
        }

        updateLiveDataValue(deleteButtonEnabled, newValue)
    }

    private fun isGridMode(): Boolean {
        val displayMode = displayMode.value ?: HomeAllBookDisplayMode.default
        return displayMode == HomeAllBookDisplayMode.GRID
    }

    // Renamed on the JVM because the private currentDisplayMode property's getter has this name.
    @JvmName("getCurrentDisplayModeFn")
    private fun getCurrentDisplayMode(): HomeAllBookDisplayMode {
        return displayMode.value ?: HomeAllBookDisplayMode.default
    }

    // Two server error codes get local messages; any other failure shows the server's message, or
    // the network-error string when there is none.
    private fun getGroupErrorMessage(failed: Result.Failed): String {
        return when (failed.errorCode) {
            220031 -> context.resources.getString(R.string.str_library_group_name_existed)
            100000 -> context.resources.getString(R.string.str_library_group_name_Invalid)
            else -> failed.errorMsg ?: context.getString(R.string.str_network_error)
        }
    }

    // Signed-out users get empty stats without a request. Member logins read the member stat, and
    // every other logged-in user reads the guest stat; both results are posted, so this can run on
    // any dispatcher.
    private suspend fun requestReadingStats() {
        if (!LoginType.isLoggedIn(userRepository.loginInfo.loginType)) {
            Logger.d(logTag, "requestReadingStats: !LoginType.isLoggedIn(userRepository.getLoginInfo().loginType)")
            headerState.postValue(HomeReadingStatsUiState.empty())
            return
        }

        if (userRepository.loginInfo.isMemberLogin) {
            val todayReadingStatDTO = readingStatRepository.getTodayReadingStatForHome()
            Logger.d(logTag, "requestReadingStats: member stat=$todayReadingStatDTO")
            val uiState = HomeReadingStatsUiState.fromDto(todayReadingStatDTO)
            headerState.postValue(uiState)
        } else {
            val todayReadingStatDTO = readingStatRepository.getTodayGuestReadingStat()
            Logger.d(logTag, "requestReadingStats: guest stat=$todayReadingStatDTO")
            val uiState = HomeReadingStatsUiState.fromDto(todayReadingStatDTO)
            headerState.postValue(uiState)
        }
    }

    // Outside edit mode both pin flags are false. While editing, the button is enabled when any
    // checked book or group is still displayed, and its pinned state is that of the newest such
    // pick, or false when none is found. Example: pinned b1 picked first, then unpinned group 4,
    // gives bannerItems [Group 4, Book b1] and not pinned, so the button offers pin.
    private fun updatePinBtnEnable() {
        if (!isEditMode.value) {
            mutableLoading.updateValue(false)
            mutableRefreshing.updateValue(false)
            return
        }
        val selectedBooks = getOrderedBooks()
        val selectedGroups = getOrderedGroups()
        mutableLoading.updateValue(selectedBooks.isNotEmpty() || selectedGroups.isNotEmpty())
        mutableRefreshing.updateValue(
            getPinnedState(selectedBooks, selectedGroups) ?: false
        )
    }

    // Enabled only for exactly one checked group and no books; a single checked book goes to book
    // info through onRenameOrInfoClicked.
    private fun updateRenameBtnEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        val newValue = isEditMode && checkedBookSize == 0 && checkedGroupSize == 1
        val oldValue = mutableFlagTwo.value
        if (oldValue != newValue) {
            Logger.warn(
                logTag,
                "updateRenameBtnEnable: $oldValue -> $newValue, isEditMode=$isEditMode, checkedBookSize=$checkedBookSize, checkedGroupSize=$checkedGroupSize"
            )
        }
        mutableFlagTwo.updateValue(newValue)
    }

    private fun updateShareBtnEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        // Books inside checked groups are counted through bookGroupMap, and empty groups add
        // nothing. Example: 3 books plus a group of 18 give 21, so the button is disabled; a
        // single empty group gives 0 and is disabled too.
        val totalCount = checkedGroupIds
            .mapNotNull { bookGroupMap[it] }
            .sumOf { it.size } + checkedBookSize
        // Enabled only for 1 to 20 selected books in total
        val newValue = isEditMode && totalCount > 0 && totalCount <= 20
        val oldValue = mutableAddDirEnable.value
        if (oldValue != newValue) {
            Logger.warn(
                logTag,
                "updateShareBtnEnable: $oldValue -> $newValue, isEditMode=$isEditMode, checkedBookSize=$checkedBookSize, totalCount=$totalCount"
            )
        }
        mutableAddDirEnable.updateValue(newValue)
    }

    /**
     * The icon shows the mode the switch leads to: GRID shows the list icon and LIST the grid
     * icon. A null displayMode falls back to HomeAllBookDisplayMode.default.
     */
    private fun getBookModeIcon(): Int {
        return when (displayMode.value ?: HomeAllBookDisplayMode.default) {
            HomeAllBookDisplayMode.GRID -> com.solviria.app.R.drawable.ic_home_book_mode_list
            HomeAllBookDisplayMode.LIST -> com.solviria.app.R.drawable.ic_home_book_mode_grid
        }
    }

    private fun hasStateChanged(
        old: HomeAllBooksTitleBarUiState?,
        new: HomeAllBooksTitleBarUiState
    ): Boolean {
        // A missing old state counts as changed; otherwise only the fields listed below decide.
        if (old == null) return true
        return !(old.title == new.title &&
            old.showSelectAll == new.showSelectAll &&
            old.selectAllText == new.selectAllText &&
            old.showBackButton == new.showBackButton &&
            old.showBookCheckBtn == new.showBookCheckBtn &&
            old.showCancel == new.showCancel &&
            old.showDisplayModeSwitchBtn == new.showDisplayModeSwitchBtn &&
            old.displayModeSwitchBtnImageRes == new.displayModeSwitchBtnImageRes &&
            old.showGridMode == new.showGridMode)
    }

    private fun updateSearchBarUiState(newPrompt: String) {
        // Only a plain-text hint is compared. Any other hint, or none, never equals the new
        // prompt, so the first call always builds the state.
        val oldPrompt = (bannerLiveData.value?.hint as? TextValue.Text)?.text
        if (oldPrompt == newPrompt) return
        Logger.info(logTag, "updateSearchBarUiState: $oldPrompt -> $newPrompt")
        // keyRelay receives every new prompt before the search bar updates.
        keyRelay.update(newPrompt)
        bannerLiveData.value = HomeSearchBarUiState(
            TextValue.Text(newPrompt),
            ::clickSearchBarAction,
        )
    }

    // Returns the pinned state of the first selected item that is still present
    private fun getPinnedState(
        selectedBooks: List<Book>,
        selectedGroups: List<LibraryGroupInfo>,
    ): Boolean? {
        // The maps are keyed by id, so the walk over bannerItems skips picks that are no longer
        // displayed.
        val bookMap = selectedBooks.associateBy { it.bookId }
        val groupMap = selectedGroups.associateBy { it.groupId }
        for (item in bannerItems) {
            val pinned = when (item) {
                is HomeBanner.BookItem -> bookMap[item.bookId]?.pinned
                is HomeBanner.GroupItem -> groupMap[item.groupId]?.pinned
            }
            if (pinned != null) return pinned
        }
        return null
    }

    // Shows loading and splits the books through the sensitive check. If sensitive books are
    // present, loading is hidden and a dialog is posted whose callback uploads the books handed
    // back. With only normal books, they upload at once and loading stays until createShare hides
    // it. With neither, a failure toast shows and Restricted is reported.
    private suspend fun sensitiveCheck(books: List<Book>) {
        showLoading()
        val (sensitiveBooks, normalBooks) = shareUserCase.checkSensitive(books)
        Logger.info(
            logTag,
            "sensitiveCheck: sensitiveBooks=$sensitiveBooks,normalBooks=$normalBooks"
        )
        if (sensitiveBooks.isNotEmpty()) {
            hideLoading()
            bookInfoEvent.value = ConsumableHolder(
                SensitiveCheckState(
                    sensitiveBooks,
                    normalBooks
                ) { shareBooks ->
                    Logger.info(logTag, "sensitiveCheck: shareBooks=$shareBooks")
                    uploadAndShare(shareBooks)
                }
            )
        } else if (normalBooks.isNotEmpty()) {
            uploadAndShare(normalBooks)
        } else {
            hideLoading()
            showToast(com.readify.app.cn.R.string.str_generate_share_failed)
            reportBatchShare(BathShareResult.Restricted)
        }
    }

    private fun uploadAndShare(shareBooks: List<ShareBook>) {
        viewModelScope.launch {
            // The result subscription starts UNDISPATCHED, so it is already waiting in first()
            // when the upload begins. The awaited result goes to createShare, which hides loading
            // and opens the share.
            val shared = async(start = CoroutineStart.UNDISPATCHED) { shareUserCase.shareResultFlow.first() }
            shareUserCase.uploadAndShare(shareBooks)
            createShare(shareBooks.map { it.bookId }, shared.await())
        }
    }

    private fun showDeleteConfirm(
        originCheckedBookIds: List<String>,
        needDeleteBookIds: List<String>?,
        needDeleteGroupIds: List<Int>?,
    ) {
        val needDeleteGroupIdsCount = needDeleteGroupIds?.size ?: 0
        val needDeleteBookIdsCount = needDeleteBookIds?.size ?: 0
        // Message choice: no groups give the plain delete message. Groups with no directly checked
        // books give the empty-group warning when the groups hold no books, the one-group warning
        // for a single group, and the multi-group warning otherwise. Groups plus direct books give
        // the multi-group warning. Example: only group 2 checked, holding 4 books, gives the
        // one-group warning.
        val confirmMsgId = when {
            needDeleteGroupIdsCount <= 0 -> com.readify.app.cn.R.string.str_permanently_delete_selected_file
            originCheckedBookIds.isEmpty() -> {
                when {
                    needDeleteBookIdsCount == 0 -> {
                        com.readify.app.cn.R.string.str_library_group_all_empty_group_warning
                    }

                    needDeleteGroupIdsCount == 1 -> {
                        com.readify.app.cn.R.string.str_library_group_all_one_group_warning
                    }

                    else -> {
                        com.readify.app.cn.R.string.str_library_group_all_multi_group_warning
                    }
                }
            }

            else -> {
                com.readify.app.cn.R.string.str_library_group_all_multi_group_warning
            }
        }
        // The confirm callback deletes exactly the ids given here. The tracked count is
        // needDeleteBookIds, which already includes books inside the groups.
        deleteDialog.value = ConsumableHolder(
            ShowDeletePreCheckDialogUiState(
                mutableListOf(),
                mutableListOf(),
                TextValue.Res(confirmMsgId),
                null,
                { deleteBooks, agree ->
                    deleteBooksAndGroups(needDeleteBookIds, needDeleteGroupIds)
                    ServiceLocator.get(HomeTracker::class.java).onDeleteConfirm()
                    AnalyticsUtil.trackEvent(
                        "rdify_ainvest_readifyHome_deleteConfirmDialog_confirmDeleteBtn",
                        mapOf(
                            "num" to (needDeleteBookIds?.size ?: 0),
                        )
                    )
                },
            )
        )

        ServiceLocator.get(HomeTracker::class.java).onDeleteDialogShow()
    }

    // This overload only sets editModeFlag; it leaves isEditMode and the checked lists alone.
    private fun enterEditMode() {
        editModeFlag.updateValue(true)
    }

    private fun onClickBannerItem(bannerItemUiState: HomeBannerItemUiState) {
        Logger.info(logTag, "onClickBannerItem: bannerItemUiState=$bannerItemUiState")
        ServiceLocator.get(HomeTracker::class.java).onBannerClick(bannerItemUiState.id)
        withServerConfig(logTag, "onClickBannerItem", userRepository, appConfigRepository) {
            // The route needs an activity on top; with none, the tap is only tracked.
            val activity = ActivityRegistry.topActivity()
            if (activity != null) {
                routeHandler.route(
                    activity,
                    RouteRequest(bannerItemUiState.target, RouteSource.BANNER_CLICK)
                )
            }
        }
    }

    /**
     * 弹出删除提醒
     *
     * @param originCheckedBookIds 最外层选中的BookIds
     */
    private fun showDeleteConfirmDialog(
        originCheckedBookIds: List<String>,
        canNotDelete: List<ShareBook>,
        canDelete: List<ShareBook>,
        needDeleteBookIds: List<String>?,
        needDeleteGroupIds: List<Int>?,
    ) {
        // Titles appear only when groups are involved. Direct books give the multi-group shared
        // titles. With no direct books but books inside the groups, the titles are one-group or
        // multi-group by group count. Empty groups only give no titles.
        val (mainTitle, subTitle) = if ((needDeleteGroupIds?.size ?: 0) > 0) {
            when {
                originCheckedBookIds.isNotEmpty() -> {
                    R.string.str_library_group_all_multi_group_warning_has_shared to R.string.str_library_group_all_multi_group_warning_has_shared_tip
                }
                (needDeleteBookIds?.size ?: 0) != 0 -> {
                    if (needDeleteGroupIds?.size == 1) {
                        R.string.str_library_group_all_one_group_warning_has_shared to R.string.str_library_group_all_one_group_warning_has_shared_tip
                    } else {
                        R.string.str_library_group_all_multi_group_warning_has_shared to R.string.str_library_group_all_multi_group_warning_has_shared_tip
                    }
                }
                else -> null to null
            }
        } else {
            null to null
        }
        // The callback deletes the books the dialog hands back plus the groups. When the dialog's
        // flag is set, the held-back shared books go in as skipBookIds, which confirmToDeleteBooks
        // moves out of their groups instead of deleting.
        deleteDialog.value = ConsumableHolder(
            ShowDeletePreCheckDialogUiState(
                sharedBooks = canNotDelete,
                notSharedBooks = canDelete,
                mainTitle = mainTitle?.let { TextValue.Res(it) },
                subTitle = subTitle?.let { TextValue.Res(it) },
            ) { deleteBooks, deleteShareFiles ->
                confirmToDeleteBooks(
                    deleteBooks.map { it.bookId },
                    needDeleteGroupIds,
                    canNotDelete.takeIf { deleteShareFiles }?.map { it.bookId },
                )
            }
        )
    }

    // 将该项移到列表末尾
    private fun moveBannerToEnd(item: HomeBanner) {
        bannerItems.remove(item)
        bannerItems.add(item)
    }

    // Confirm deletes the given ids; the dialog's two book sections are empty.
    private fun showDeleteShareFilesDialog(needDeleteBookIds: List<String>, needDeleteGroupIds: List<Int>) {
        deleteDialog.value = ConsumableHolder(
            ShowDeletePreCheckDialogUiState(
                sharedBooks = ArrayList(),
                notSharedBooks = ArrayList(),
                mainTitle = TextValue.Res(R.string.str_delete_all_share_files_hint),
                subTitle = null,
            ) { deleteBooks, _ ->
                confirmToDeleteBooks(needDeleteBookIds, needDeleteGroupIds)
            }
        )
    }

    /**
     * 导入按钮选择加书对话框相关
     */
    private fun showImportChoiceDialog() {
        Logger.info(logTag, "showImportChoiceDialog")
        // Primary opens the online search, secondary the file import and tertiary the computer
        // import; the state reaches the page through navigateEvent.
        mutableBookDetail.value = ConsumableHolder(
            ShowImportChoiceDialogUiState(
                primaryAction = {
                    onImportFindBooksClick()
                },
                secondaryAction = {
                    onImportSecondaryAction()
                },
                tertiaryAction = {
                    onImportDismiss()
                },
            )
        )
    }

    private fun onImportFindBooksClick() {
        handleClickSearchForBooksOnline()
        ServiceManager
            .get(BookImportAnalytics::class.java)
            .trackFindBooksClick()
        AnalyticsUtil.track("rdify_ainvest_readifyHome_popup_findBooksBtn")
    }

    private fun onImportSecondaryAction() {
        onClickImportFromFiles()
    }

    private fun onImportDismiss() {
        onClickImportFromPc()
    }

    private fun checkGuestOnboardingEligibility() {
        // Runs only when the page was opened from the home activity, after loadAllBooks and before
        // any decision was made. It is triggered by every login type and book list emission.
        if (isFirstLoad2 && allBooksLoaded && !isRefreshing) {
            viewModelScope.launch {
                val loginInfo = userRepository.loginInfo

                // An undefined or absent login returns before isRefreshing is set, so the next
                // emission checks again.
                if (loginInfo.loginType == LoginType.UNDEFINED || loginInfo.loginType == LoginType.NONE) {
                    return@launch
                }
                isRefreshing = true
                val isGuestUser = loginInfo.isGuestLogin
                // 获取当前书籍列表并检查是否需要空状态
                val books = bookRepository.allDisplayBookListWrapperFlow.value.books
                // Example books don't count, so a guest holding only examples still qualifies.
                val hasBooks = books.any { !it.isExampleBook }
                // 只检查 AppPreference 中的标记
                val hasCompletedOnBoarding = appPreference.hasCompletedGuestOnboarding()

                // 判断是否满足条件显示空状态
                val shouldShowEmptyState =
                    isGuestUser && !hasBooks && !hasCompletedOnBoarding

                // No onboarding due: navigateEvent gets Unit, which onboardingDismissEvent turns
                // into its own event.
                if (!shouldShowEmptyState) {
                    navigateEvent.value = ConsumableHolder(Unit)
                } else {
                    // 检查是否已有待补录的 source
                    val hasPending = appPreference.hasPendingGuestOnboardingSource()
                    if (!hasPending) {
                        appPreference.savePendingGuestOnboardingSource()
                    }
                    // On the first qualifying check no pending source exists, so one is saved and
                    // onboarding starts at GUIDE. A later ViewModel's check that finds the pending
                    // mark starts at SOURCE, until the completed mark from
                    // markGuestOnboardingSourceShown stops it.
                    val target = if (hasPending) {
                        GuestOnboardingStartTarget.SOURCE
                    } else {
                        GuestOnboardingStartTarget.GUIDE
                    }
                    coverNavEvent.value = ConsumableHolder(target)
                }
            }
        }
    }

    private fun showRenameGroupDialog(groupId: Int) {
        Logger.debug(logTag, "showRenameGroupDialog:entry! id=$groupId")
        val matchedBook = findGroupById(groupId)
        if (matchedBook == null) {
            Logger.warn(logTag, "showRenameGroupDialog: matchedBook is null groupId:$groupId")
            return
        }
        val initialText = matchedBook.name
        val inputParams = InputFieldState()
        val suggest = MutableLiveData<String>()
        // The name is trimmed, and an empty one does nothing. A non-empty name is tracked, loading
        // is hidden and the rename requested, after which scanSuggestion receives the new name.
        // Input is capped at 50 characters.
        val createGroupInputDialogParams = DialogParams.InputDialog(
            section = DialogSection.create().copy(title = TextValue.Res(R.string.str_rename)),
            initialContent = TextValue.Text(initialText),
            contentHint = TextValue.Res(R.string.str_library_group_entry_name_hint),
            inputParams = inputParams,
            positiveButton = DialogButton.primary().copy(
                text = TextValue.Res(R.string.str_save),
                actionOnClick = {
                    val inputText = inputParams.text.trim()
                    Logger.debug(logTag, "showRenameGroupDialog click confirm: inputText=$inputText")
                    if (inputText.isEmpty()) {
                        return@copy
                    }
                    ServiceManager
                        .get(BookImportAnalytics::class.java)
                        .trackRenameGroup(initialText, inputText)
                    updatePageState(PageState.Loading(false))
                    viewModelScope.launch {
                        bookRepository.libraryGroupRepository.renameGroup(groupId, inputText)
                        suggest.value = inputText
                    }
                },
            ),
            negativeButton = DialogButton.secondary().copy(
                text = TextValue.Res(R.string.str_cancel),
                actionOnClick = {
                    Logger.debug(logTag, "showRenameGroupDialog click cancel")
                },
            ),
            cancelable = false,
            limitInputLength = 50,
            showCounter = false,
            scanSuggestion = suggest,
        )
        showDialog(createGroupInputDialogParams)
    }

    private fun clickSearchBarAction() {
        Logger.debug(logTag, "clickSearchBarAction")
        ServiceManager
            .get(SearchAnalytics::class.java)
            .trackSearchBarClick()
        AnalyticsUtil.track("rdify_ainvest_readifyHome_searchArea_searchInput")
        handleClickSearchForBooksOnline()
    }

    // Keeps checking order and drops ids that are no longer displayed. Example: checked [b3, b9]
    // with b9 gone gives only b3's book.
    private fun getOrderedBooks(): List<Book> {
        val allDisplayedBooks =
            bookRepository.allDisplayBookListWrapperFlow.value.books.associateBy { it.bookId }
        return checkedBookIds
            .mapNotNull { allDisplayedBooks[it] }
    }

    // The arguments are swapped, so larger values sort first.
    private fun compareDoubles(left: Double, right: Double): Int {
        return right.compareTo(left)
    }

    private fun getOrderedGroups(): List<LibraryGroupInfo> {
        val allDisplayedGroups =
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data.associateBy { it.groupId }
        return checkedGroupIds
            .mapNotNull { allDisplayedGroups[it] }
    }

    private fun onCreateGroupConfirm(
        inputParams: InputFieldState,
        suggest: MutableLiveData<String>,
        copyChecked: (LibraryGroupInfo) -> Unit,
    ) {
        // An empty trimmed name does nothing. A failed creation writes the name into suggest; a
        // created group is converted to LibraryGroupInfo and handed to copyChecked.
        val inputText = inputParams.text.trim()
        Logger.debug(logTag, "onClickCreateGroupMenuInner click confirm: inputText=$inputText")
        if (inputText.isEmpty()) return
        ServiceManager
            .get(BookImportAnalytics::class.java)
            .trackCreateGroup(inputText)
        updatePageState(PageState.Loading(false))
        viewModelScope.launch {
            val createdGroup = (bookRepository.libraryGroupRepository.createGroup(inputText) as? Result.Success)?.data?.toLibraryGroupEntity()?.toLibraryGroupInfo()
            if (createdGroup == null) {
                suggest.value = inputText
                return@launch
            }
            copyChecked(createdGroup)
        }
    }

    // Swapped like compareDoubles: compareLongs(5, 9) is positive, so 9 sorts before 5.
    private fun compareLongs(left: Long, right: Long): Int {
        return right.compareTo(left)
    }

    private fun onRenameDialogCancel() {
        Logger.debug(logTag, "showRenameDialog click cancel")
    }

    // 先按排序键比较，再用 Collator，最后忽略大小写比较
    private fun compareNames(left: String, right: String): Int {
        // Names are trimmed first, so names that differ only by surrounding spaces agree at every
        // step and give 0.
        val trimmedLeft = left.trim()
        val trimmedRight = right.trim()
        val keyResult = SortKeyUtil.toSortKey(trimmedLeft)
            .compareTo(SortKeyUtil.toSortKey(trimmedRight), ignoreCase = true)
        if (keyResult != 0) {
            return keyResult
        }
        val collatorResult = collator.compare(trimmedLeft, trimmedRight)
        if (collatorResult != 0) {
            return collatorResult
        }
        return trimmedLeft.compareTo(trimmedRight, ignoreCase = true)
    }

    private fun compareNamesDescending(left: String, right: String): Int {
        return compareNames(right, left)
    }

    // Changes the sort, then runs the menu's follow-up action, then reports the chosen type's
    // title.
    private fun onSortItemClick(type: ShelvesSortType, onSortItemClick: (() -> Unit)?, it: ShelvesSortUiState) {
        onClickShelvesSortType(type)
        onSortItemClick?.invoke()
        AnalyticsUtil.track(
            "rdify_ainvest_readifyHome_sortfilter_elementClick",
            mapOf("state" to context.getString(type.titleRes)),
        )
    }

    private fun onGroupSelected(groupId: Int) {
        addBookToThisGroup(groupId)
    }

    // Agreeing launches the sensitive check and the upload for these books through
    // launchShareDisclaimerDialog.
    private fun showShareDisclaimerDialog(books: List<Book>) {
        eventLiveData.value = ConsumableHolder(
            ContentUiState(
                pageTag = "share_confirm",
                title = R.string.str_disclaimer,
                content = R.string.str_share_disclaimer_content,
                positiveButtonText = R.string.str_agree_and_continue,
                positiveButtonClick = { checked ->
                    launchShareDisclaimerDialog(books, checked)
                },
            )
        )
    }

    /**
     * 确认删除选选中书籍
     */
    private fun confirmToDeleteBooks(
        bookIds: List<String>?,
        needDeleteGroupIds: List<Int>? = null,
        skipBookIds: List<String>? = null,
    ) {
        // Order: shared books to keep move out of their groups, the groups are deleted, and the
        // books are deleted only when group deletion succeeded; either failure shows the failure
        // toast. Example: a failed group delete leaves the books in place and shows the failure
        // toast.
        Logger.info(logTag, "confirmToDeleteBooks,bookIds=$bookIds needDeleteGroupIds=$needDeleteGroupIds")
        viewModelScope.launch {
            try {
                showLoading()
                // 某些书不可以删除，但可以移动到主书库
                if (!skipBookIds.isNullOrEmpty()) {
                    bookRepository.moveBooksToGroupInDb(skipBookIds, null)
                }
                val deleteGroupSuccessful =
                    if (!needDeleteGroupIds.isNullOrEmpty()) {
                        bookRepository.libraryGroupRepository.deleteGroup(needDeleteGroupIds) is Result.Success
                    } else true

                val successful =
                    if (deleteGroupSuccessful && !bookIds.isNullOrEmpty()) {
                        bookRepository.deleteBooks(bookIds) is Result.Success
                    } else deleteGroupSuccessful
                if (successful) {
                    Logger.info(logTag, "confirmToDeleteBooks: success")
                    showToast(R.string.str_delete_books_success)
                    EventBus.get(BookImportAnalytics::class.java).reportDeleteSuccess()

                    reloadBooks()

                    if (getSelectedGroupId() != null) {
                        // Only the first deleted group id is compared with the open group.
                        if (needDeleteGroupIds?.getOrNull(0) == getSelectedGroupId()) {
                            // 当前分组已经被整体删除，返回到Home
                            returnToHome()
                        }
                    }
                } else {
                    Logger.error(logTag, "confirmToDeleteBooks: failed!")
                    showToast(R.string.str_delete_books_failed)
                }
            } catch (e: Throwable) {
                // Any exception is only logged, and the finally block still hides loading.
                Logger.error(logTag, Log.getStackTraceString(e))
            } finally {
                hideLoading()
            }
        }
    }

    private fun launchShareDisclaimerDialog(androidViewModel: HomeViewModel, selectedBooks: List<Book>, isShelfPage: Boolean) {
        androidViewModel.viewModelScope.launch {
            androidViewModel.shareBooks(selectedBooks, isShelfPage)
        }
    }

    /**
     * 统计选中的书籍与分组，并发起删除流程
     */
    private fun onClickDeleteBooksBtnInner(checkedBookListTemp: List<String>, checkedGroupListTemp: List<Int>) {
        // Checked groups expand into their books through bookGroupMap. Example: books [a] and
        // group 2 holding [b, c] give [a, b, c], reported as 3 books and 1 group.
        val allSelectBookIdList = (checkedBookListTemp + checkedGroupListTemp
            .mapNotNull { bookGroupMap[it] }
            .flatten()
            .map { it.bookId }).toList()

        Logger.debug(logTag,"onClickDeleteBooksBtnInner: allSelectBookIdList=${allSelectBookIdList.size}")

        EventBus.get(BookImportAnalytics::class.java).reportDeleteClick(
            bookCount = allSelectBookIdList.size,
            groupCount = checkedGroupListTemp.size
        )
        AnalyticsUtil.reportClick("rdify_ainvest_readifyHome_libraryToolbar_deleteBtn")

        // Both lists empty means nothing to do; an empty group alone still goes on to the
        // precheck.
        if (allSelectBookIdList.isEmpty() && checkedGroupListTemp.isEmpty()) {
            Logger.debug(logTag,"onClickDeleteBooksBtnInner: no any checked book")
            return
        }

        viewModelScope.launch {
            deleteCheckedBooksAndGroups(allSelectBookIdList, checkedGroupListTemp,this@HomeViewModel,checkedBookListTemp)
        }
    }

    private fun sortBooks(
        books: List<HomeAllBookUiState>,
        sortType: ShelvesSortType,
    ): List<HomeAllBookUiState> = books.sortedWith { a, b -> compareBooks(sortType, a, b) }

    // Captures the edit mode and the checked state at build time; the callbacks pass the item back
    // into this ViewModel.
    private fun createBookUiState(
        book: Book,
        displayMode: HomeAllBookDisplayMode,
    ): HomeAllBookUiState = book.toListItemState(
        displayStyle = displayMode,
        isEditMode = isEditMode.value,
        isChecked = checkedBookIds.contains(book.bookId),
        clickAction = { onBookCardClick(book, this, it) },
        longClickAction = { onBookCardLongClick(this, book, it) },
        retryAction = { retryBook(this, it) },
    )

    private fun compareBooks(
        sortType: ShelvesSortType,
        a: HomeAllBookUiState,
        b: HomeAllBookUiState,
    ): Int {
        // RECENT_READ falls back to the import time for unread books. Example: A read at 100 and B
        // never read but imported at 150 put B first.
        val c = when (sortType) {
            ShelvesSortType.RECENT_READ -> {
                // 优先阅读时间，其次导入时间
                val timeA = if (a.lastReadAtMillis > 0) a.lastReadAtMillis else a.createdAtMillisCopy
                val timeB = if (b.lastReadAtMillis > 0) b.lastReadAtMillis else b.createdAtMillisCopy
                compareLongs(
                    timeA,
                    timeB
                )
            }

            ShelvesSortType.RECENT_IMPORT -> compareLongs(
                a.createdAtMillisCopy,
                b.createdAtMillisCopy
            )
            ShelvesSortType.READ_PROGRESS -> compareDoubles(
                a.readProgressValue,
                b.readProgressValue
            )
            ShelvesSortType.BOOK_TITLE -> compareBookNames(a.sortTitle, b.sortTitle)
            ShelvesSortType.BOOK_TITLE_DESC -> compareBookNamesReversed(a.sortTitle, b.sortTitle)
        }
        // Ties go to ascending name, then to the newer orderTime first.
        return if (c != 0) {
            c
        } else {
            compareBookNames(a.sortTitle, b.sortTitle).takeIf { it != 0 }
                ?: compareLongs(a.orderTime, b.orderTime)
        }
    }

    private fun onBookCardClick(
        book: Book,
        androidViewModel: HomeViewModel,
        bookListItem: HomeAllBookUiState,
    ) {
        AnalyticsUtil.reportClick(
            "rdify_ainvest_readifyHome_bookList_bookCard",
            mapOf<String, String>("itemId" to book.bookId, "title" to book.title)
        )

        androidViewModel.handleClickAllBookItem(bookListItem)
    }

    private fun onBookCardLongClick(
        androidViewModel: HomeViewModel,
        book: Book,
        bookListItem: HomeAllBookUiState,
    ): Boolean {
        if (androidViewModel.hasSelectedGroup()){
            EventBus.get(CollectionTracker::class.java).longPressBook()
        } else {
            EventBus.get(BookImportAnalytics::class.java).reportBookLongPress()
        }
        // CBAS
        AnalyticsUtil.reportLongClick("rdify_ainvest_readifyHome_bookList_bookCard")
        // Returns true only when it entered edit mode, with the book pre-checked if it is
        // checkable; while already editing it returns false.
        return if (!androidViewModel.isEditMode.value) {
            val initialIds = if (bookListItem.isCheckable) {
                mutableListOf(book.bookId)
            } else {
                emptyList()
            }
            androidViewModel.enterEditMode(
                defaultCheckedBookIdList = initialIds,
                defaultBookGroupIdList = emptyList(),
            )
            true
        } else {
            false
        }
    }

    // Pinned items come first, most recently pinned first, followed by the rest in sort-type
    // order.
    private fun sortPinnedBooks(
        books: List<HomeAllBookUiState>,
        sortType: ShelvesSortType,
    ): List<HomeAllBookUiState> = books
        .partition { it.isPinnedState }
        .let { (pinned, unPinned) ->
            pinned.sortedWith(PinTimeComparator()) + sortBooks(unPinned, sortType)
        }

    private fun retryBook(androidViewModel: HomeViewModel, it: HomeAllBookUiState) {
        androidViewModel.bookRepository.retry(it.bookId)
    }

    // Items with isSelected come first, newest timestamp first; the rest follow the sort type.
    private fun sortShelfItems(
        items: List<CompareItemModel>,
        sortType: ShelvesSortType,
    ): List<CompareItemModel> = items.partition { it.isSelected }
        .let { (selectedItems, unselectedItems) ->
            selectedItems.sortedWith(ShelfItemComparator()) +
                    unselectedItems.sortedWith { a, b -> compareShelfItems(sortType, a, b) }
        }

    private fun createGroupUiState(
        group: LibraryGroupInfo,
        displayMode: HomeAllBookDisplayMode,
    ): HomeAllBookGroupUiState {
        // The checkbox shows while editing, and the checked state and styling follow
        // checkedGroupIds at build time; a missing pin time becomes 0.
        val isGroupSelected = checkedGroupIds.contains(group.groupId)
        val groupUiState = HomeAllBookGroupUiState(
            groupInfo = group,
            displayMode = displayMode,
            checkable = true,
            showCheckBox = isEditMode.value,
            backgroundColor = getDisplayStyle(displayMode, isGroupSelected),
            showOverlay = isCheckedInMode(displayMode, isGroupSelected),
            isChecked = isGroupSelected,
            isPinnedState = group.pinned,
            pinTimestamp = group.pinTime ?: 0L,
            showPinnedMark = group.pinned,
        )
        groupUiState.clickAction = { onGroupClick(this, it) }
        // The visibility predicate is applyGroupSelection, which can put the shelf into edit mode
        // with this group checked.
        groupUiState.visibilityPredicate = { applyGroupSelection(this, it) }
        return groupUiState
    }

    private fun compareShelfItems(
        sortType: ShelvesSortType,
        a: CompareItemModel,
        b: CompareItemModel,
    ): Int {
        // RECENT_READ compares the larger of count and id, and RECENT_IMPORT compares the id
        // alone, both descending.
        val c = when (sortType) {
            ShelvesSortType.RECENT_READ -> compareLongs(
                maxOf(a.count, a.id),
                maxOf(b.count, b.id),
            )

            ShelvesSortType.RECENT_IMPORT -> compareLongs(a.id, b.id)
            ShelvesSortType.READ_PROGRESS -> compareDoubles(a.progress, b.progress)
            ShelvesSortType.BOOK_TITLE -> compareBookNames(a.name, b.name)
            ShelvesSortType.BOOK_TITLE_DESC -> compareBookNamesReversed(a.name, b.name)
        }
        // Ties go to ascending name, then to compareValue descending.
        return if (c != 0) {
            c
        } else {
            compareBookNames(a.name, b.name).takeIf { it != 0 }
                ?: compareLongs(a.compareValue, b.compareValue)
        }
    }

    private fun onGroupClick(androidViewModel: HomeViewModel, bookListGroupItem: HomeAllBookGroupUiState) {
        androidViewModel.handleClickBookGroupItem(bookListGroupItem)
    }

    private fun buildSearchParams(): SearchBooksActivity.Params {
        return SearchBooksActivity.Params(errorMessageEvent.recent().toList())
    }

    // Back while editing only leaves edit mode and reports the press as handled.
    override fun isBackInterceptEnabled(): Boolean {
        var handled = false
        if (isEditMode.value) {
            exitEditMode()
            handled = true
        }
        return handled
    }

    fun getShareResultEvent(): LiveData<ConsumableHolder<SensitiveCheckState>> {
        return bookInfoNavEvent
    }

    fun startRename() {
        Logger.d(logTag, "onClickRenameBtn")
        // Does nothing unless the rename flag is set. With one checked group, the group rename
        // dialog opens; the book branch checks for exactly one book itself.
        if (mutableFlagTwo.value != true) return

        if (checkedGroupIds.size == 1) {
            val localGroupId = checkedGroupIds[0]
            showRenameGroupDialog(localGroupId)
        } else {
            if (hasSelectedGroup()) {
                EventBus.get(CollectionTracker::class.java).clickRename()
            } else {
                EventBus.get(BookImportAnalytics::class.java).trackRename()
            }
            AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_libraryToolbar_renameBtn")
            if (checkedBookIds.size != 1) {
                Logger.w(logTag, "onClickRenameBtn: checkedBookIdList size is not 1")
                return
            }

            val bookId = checkedBookIds[0]
            val currentAllBookList = bookListState2.value?.list ?: emptyList()
            val matchedBook = currentAllBookList.find { it.bookId == bookId }
            if (matchedBook == null) {
                Logger.e(logTag, "onClickRenameBtn: matchedBook is null bookId:$bookId")
                return
            }

            // Title and author are resolved to plain text now, and the author is carried unchanged
            // through to renameBook.
            val oldTitle = matchedBook.title.resolve(context).toString()
            val bookAuthor = matchedBook.author.resolve(context).toString()

            // The handle serves as the dialog's input and is what onRenameConfirm reads; titles
            // are capped at 40 characters.
            val handle = DialogHandle()
            showDialog(
                DialogParams(
                    dialogId = "rename_dialog",
                    title = DialogSection.default().copy(TextValue.Res(R.string.str_rename)),
                    message = TextValue.Text(oldTitle),
                    inputHint = TextValue.Res(R.string.str_please_enter_the_book_title),
                    inputHandle = handle,
                    positiveButton = DialogButton.positive().copy(
                        text = TextValue.Res(R.string.str_save),
                        handler = {
                            this@HomeViewModel.onRenameConfirm(
                                handle,
                                this@HomeViewModel,
                                bookId,
                                oldTitle,
                                bookAuthor,
                            )
                        },
                    ),
                    negativeButton = DialogButton.negative().copy(
                        text = TextValue.Res(R.string.str_cancel),
                        handler = { this@HomeViewModel.onRenameCancel(this@HomeViewModel) },
                    ),
                    cancelable = false,
                    maxInputLength = 40,
                ),
            )
        }
    }

    fun recordOnboardingAttribution(baseReason: Int, remark: String) {
        var canSubmit = false
        // Only reasons 1 to 7 are sent. Example: reason 3 goes out as 3 in a Chinese locale and as
        // 10 otherwise; 0 or 8 send nothing.
        if (baseReason in 1..7) {
            canSubmit = true
        }
        if (canSubmit) {
            // Outside the Chinese locale the reported codes are shifted by 7
            val channelCode = if (LanguageHelper.isChineseLocale(context)) {
                baseReason
            } else {
                baseReason + 7
            }
            viewModelScope.launch {
                val localUserRepository = userRepository
                localUserRepository.submitAttributions(channelCode.toString(), remark)
            }
        }
    }

    fun submitReviewFeedback(feedback: String, rating: Float) {
        Logger.d(logTag, "submitReviewFeedback")
        viewModelScope.launch {
            try {
                showLoading()
                val localUserRepository = userRepository
                // The rating goes out as its Float text, so 4f is sent as 4.0; loading is hidden
                // in finally.
                val result = localUserRepository.feedbacks(title = null, content = feedback, score = rating.toString())
                if (result is Result.Success) {
                    showToast(R.string.str_feedback_success)
                } else {
                    Logger.e(logTag, "submitReviewFeedback: submit failed: result=$result")
                    showToast(R.string.str_feedback_failed)
                }
            } finally {
                hideLoading()
            }
        }
    }

    fun getTtsControlBarViewModel(): TtsControlBarViewModel {
        return ttsControlBarViewModel
    }

    // The rename flag means exactly one group is checked; any other selection tries book info,
    // which checks its own flag.
    fun onRenameOrInfoClicked() {
        Logger.d(logTag, "onClickRenameOrBookInfoBtn")
        if (mutableFlagTwo.value == true) {
            startRename()
        } else {
            onClickBookInfoBtn()
        }
    }

    fun toggleSelectAll() {
        if (!isEditMode.value) return
        
        // If everything checkable is already checked, this unchecks it all; otherwise it checks
        // everything. Example: 3 of 4 checkable items checked leads to all 4 checked.
        val shouldCheckAll = !isAllCheckedSelectable()
        val localAllBookItems = allBookItems.value ?: emptyList<CompareItemModel>()
        
        for (item in localAllBookItems) {
            if (item is HomeAllBookUiState) {
                if (item.isCheckable) {
                    updateBookChecked(item, shouldCheckAll)
                }
            } else if (item is HomeAllBookGroupUiState) {
                if (item.isCheckable) {
                    setGroupChecked(item, shouldCheckAll)
                }
            }
        }
        refreshAllUiStates()
    }

    fun shareCheckedBooks() {
        Logger.d(logTag, "onClickShareBtn")
        if (mutableAddDirEnable.value != true) return

        // Groups expand to their books and duplicates drop. Example: book a plus a group holding a
        // and b gives [a, b].
        val groupBookIds = checkedGroupIds.flatMap { groupId ->
             bookGroupMap[groupId]?.map { it.bookId } ?: emptyList()
        }
        val combinedIds = (checkedBookIds + groupBookIds).distinct()

        if (hasSelectedGroup()) {
             EventBus.get(CollectionTracker::class.java).clickBatchShare()
        } else {
             EventBus.get(BookImportAnalytics::class.java).trackShare()
        }

        // The count is checked again after duplicates are removed, against the same 1 to 20 range
        // as the flag.
        if (combinedIds.isNotEmpty() && combinedIds.size <= 20) {
            launchLogged(logTag, "onClickShareBtn", userRepository, appConfigRepository) {
                viewModelScope.launch {
                    shareBooksBatch(this@HomeViewModel, combinedIds)
                }
            }
        } else {
            Logger.w(logTag, "onClickShareBtn: no any checked book or book size >20")
        }
    }

    fun getVisibleItems(): LiveData<List<CompareItemModel>> {
        return bookItems
    }

    // A true event asks the page to pick files; it is sent only from inside launchLogged's block.
    fun importFromFile() {
        Logger.i(logTag, "handleClickImportFromFile")
        launchLogged(logTag, "handleClickImportFromFile", userRepository, appConfigRepository) {
            importFileEvent.value = ConsumableHolder(true)
        }
    }

    fun getBookListState(): LiveData<HomeAllBookListUiState> {
        return bookListState3
    }

    fun dismissEditMenu() {
        if (!isEditMode.value) return
        Logger.d(logTag, "onEditMenuDismissed")
        exitEditMode()
    }

    fun getHeaderState(): LiveData<HomeHeaderUiState> {
        return headerState
    }

    // Saves the completion mark that checkGuestOnboardingEligibility reads.
    fun markGuestOnboardingSourceShown() {
        viewModelScope.launch {
            val localPreference = appPreference
            localPreference.saveCompletedGuestOnboarding()
        }
    }

    fun getGroupsLiveData(): LiveData<List<LibraryGroupInfo>> {
        return groupList
    }

    fun handleSelectFile(urlList: List<Uri>?) {
        Logger.logEvent(logTag, "handleSelectFile")
        if (urlList.isNullOrEmpty()) return
        viewModelScope.launch {

            val validUriWithMetadata = mutableListOf<Pair<Uri, FileMetadata>>()
            var unsupportedCount = 0
            var alreadyImportedCount = 0

            // The import state starts before scanning. It is stopped once the files are handed to
            // importBooks, or at once when no file is left to import.
            startImportBook()

            // Each file is either an unsupported type, a file already imported (matched by
            // fingerprint), or a new file.
            urlList.forEach { uri ->
                val fileMetadata = bookRepository.getUriMetadata(uri)
                val isSupportedFileType = bookRepository.checkSupportedFileType(fileMetadata)
                Logger.log(logTag, "handleSelectFile: uri=$uri, isSupportedFileType=$isSupportedFileType")
                if (!isSupportedFileType) {
                    unsupportedCount++
                    return@forEach
                }
                val existsBookBeenImported = bookRepository.existsBookBeenImported(fileMetadata.fingerprint)
                if (existsBookBeenImported) {
                    alreadyImportedCount++
                } else {
                    validUriWithMetadata.add(uri to fileMetadata)
                }
            }
            Logger.log(logTag, "handleSelectFile: unsupportedCount=$unsupportedCount, alreadyImportedCount=$alreadyImportedCount, validUriWithMetadata.size=${validUriWithMetadata.size}")
            // pendingUserImportParams is true when no file is left to import.
            val pendingUserImportParams = validUriWithMetadata.isEmpty()
            // Toasts: unsupported and already-imported files together share one message carrying
            // the imported count. Otherwise each kind picks its some-or-all message, and no toast
            // shows when every file is new. Example: 3 files with 1 unsupported and 2 new give the
            // some-not-supported toast and 2 imports.
            if (unsupportedCount > 0 && alreadyImportedCount > 0) {
                showToast(getAppContext().resources.getString(R.string.str_unsupported_file_type_and_already_imported, alreadyImportedCount))
            } else if (unsupportedCount > 0) {
                if (!pendingUserImportParams) {
                    showToast(R.string.str_import_warning_some_not_support)
                } else {
                    showToast(R.string.str_import_warning_all_not_support)
                }
            } else if (alreadyImportedCount > 0) {
                if (!pendingUserImportParams) {
                    showToast(getAppContext().resources.getString(R.string.str_import_warning_some_existed_already, alreadyImportedCount))
                } else {
                    showToast(R.string.str_import_warning_all_existed)
                }
            }

            if (!pendingUserImportParams) {
                val pendingUserImportParams =
                    validUriWithMetadata.map { (uri, fileMetadata) ->
                        IBookRepository.ImportBookParams.createUserImportParams(context, uri, fileMetadata)
                    }
                bookRepository.importBooks(context, pendingUserImportParams, false)
                stopImportBook()
            } else {
                stopImportBook()
            }
        }
    }

    fun onReviewRatingSelected(rating: Float) {
        Logger.log(logTag, "onReviewRatingSelected: rating=$rating")
    }

    /** 我的书籍列表 */
    @JvmName("getBookShelvesFn")
    fun getBookShelves(): LiveData<List<HomeBannerItemUiState>> = allBooks2

    fun getLoadingState(): LiveData<Boolean> {
        return flagThree
    }

    fun getCategorizedBooks(): Map<Int, List<HomeAllBookUiState>>? = bookGroupMap

    /**
     * 彻底刷新
     */
    fun refreshFromNet() {
        // The three requests run concurrently, and each clears refreshingLiveData when it
        // finishes, so the flag turns false as soon as the first ends. Stats are fetched only for
        // logged-in users.
        viewModelScope.launch {
            recommendRepository.requestRecommendBookList(true)
            refreshingLiveData.value = false
        }
        viewModelScope.launch {
            recommendRepository.requestBookCategoryList(true)
            refreshingLiveData.value = false
        }
        viewModelScope.launch {
            if (LoginType.isLoggedIn(userRepository.getLoginInfo().getLoginType())) {
                awaitS4Result()
                refreshingLiveData.value = false
            }
        }
    }

    /**
     * 首页是否已经初始化
     * 避免重复初始化UI
     */
    fun initPageData(fromHomeActivity: Boolean) {
        Logger.log(logTag, "initPageData id=$this")
        // Later calls return at once, whatever fromHomeActivity they pass.
        if (isPageInitialized) {
            Logger.log(logTag, "initPageData:init already!")
            return
        }
        isPageInitialized = true
        // isFirstLoad2 is true only when the page is opened from the home activity, whose home page shows the guest onboarding.
        isFirstLoad2 = fromHomeActivity
        // The saved mode and sort type load asynchronously, so displayMode stays null until this
        // finishes and readers use their fallbacks.
        viewModelScope.launch {
            val homeAllBookDisplayMode = appConfigRepository.getHomeAllBookDisplayMode()
            val sortTypeFlow = ShelvesSortType.fromValue(appConfigRepository.getShelvesSortType())
            Logger.log(logTag, "initPageData: displayMode=$homeAllBookDisplayMode")
            updateLiveDataValue(displayModeLiveData, homeAllBookDisplayMode)
            // The local sortTypeFlow shadows the property, hence the qualified this.
            this@HomeViewModel.sortTypeFlow.value = sortTypeFlow
            refreshToolbarState()
        }
        if (fromHomeActivity) {
            ttsControlBarViewModel.initialize()
        }
        // Every UI action from the dispatcher is forwarded to the TTS bar for the ViewModel's
        // life.
        viewModelScope.launch {
            uiActionDispatcher.getActionFlow().collect { value ->
                Logger.log(logTag, "initPageData: initPageData, action=$value")
                ttsControlBarViewModel.onUiAction(value)
            }
        }
    }

    // Only stores isEditModeTemp; edit mode itself is unchanged.
    fun setEditMode(editMode: Boolean) {
        this.isEditModeTemp = editMode
    }

    fun setNavigateBookId(bookId: String) {
        Logger.d(logTag, "setNavigateBookId: bookId=$bookId")
        currentBookId = bookId
    }

    /** 设置导入 Uri */
    fun setImportUrl(uri: Uri) {
        Logger.d(logTag, "setImportUrl: entry!")
        coverUri = uri
        // The Uri is kept in coverUri and imported as a one-file list.
        selectFileFromSystem(uri)
    }

    fun removeBooksInGroup() {
        if (selectedGroupId == null) {
            Logger.d(logTag, "removeBooksInGroup:not in group! groupId=$selectedGroupId!")
            return
        }
        // Moving to null takes the checked books out of the current group.
        addBookToThisGroup(null)
    }

    fun hasSelectedGroup(): Boolean = selectedGroupId != null

    /** 编辑模式下切换单本书的选中状态 */
    fun onBookCheckedChanged(bookId: String, isChecked: Boolean) {
        if (!isEditMode.value) {
            return
        }
        // Unknown ids, non-checkable items and unchanged states are ignored.
        val bookState = bookListState2.value?.bookList?.firstOrNull { it.bookId == bookId } ?: return
        if (!bookState.checkable || bookState.isChecked == isChecked) {
            return
        }
        updateBookChecked(bookState, isChecked)
        refreshAllUiStates()
    }

    /** 编辑模式下切换分组的选中状态 */
    fun onGroupCheckedChanged(groupId: Int, isChecked: Boolean) {
        if (!isEditMode.value) {
            return
        }
        // Groups are searched in the merged list, so on a group page, which has no group items,
        // this finds nothing.
        val groupState = allBookItems.value
            ?.filterIsInstance<HomeAllBookGroupUiState>()
            ?.firstOrNull { it.groupInfo.groupId == groupId } ?: return
        if (groupState.checkable && groupState.isChecked != isChecked) {
            setGroupChecked(groupState, isChecked)
            refreshAllUiStates()
        }
    }

    /** 收集推荐信息列表与书籍分类列表 */
    fun initRecommendDataFlow() {
        viewModelScope.launch {
            recommendRepository.getRecommendInfoListWrapperFlow().collect(RecommendInfoListCollector(this@HomeViewModel))
        }

        // 收集书籍分类列表
        viewModelScope.launch {
            recommendRepository.getBookCateListWrapperFlow().collect(BookCateListCollector(this@HomeViewModel))
        }
    }

    /** 监听登录类型变化 */
    fun loadRecommendData() {
        viewModelScope.launch {
            userRepository.getLoginTypeFlow().collect(LoginTypeCollector(this@HomeViewModel))
        }
    }

    /** 根据全局配置控制主页底部 Tab 栏显示状态，及夜间模式切换通知 */
    fun observerHomeTabBarState() {
        viewModelScope.launch {
            appConfigRepository.getShowHomeTabBar()
                .collect(HomeTabBarCollector(this@HomeViewModel))
        }
        viewModelScope.launch {
            appConfigRepository.nightModeChange.collectLatest(NightModeChangeCollector(this@HomeViewModel))
        }
    }

    /** 标记已展示过的首页弹窗配置（key: "userId_popupId"） */
    fun saveShownPopupConfig() {
        viewModelScope.launch {
            // Reads the current popup config; with none, the id part of the key becomes the text
            // null. The key format matches popupConfigFlow's.
            val popupId = (serverConfigRepository.getPopupConfigFlow().value as PopupConfig?)?.id
            val uniqueId = "${userRepository.getLoginInfo().userId}_$popupId"
            Logger.d(logTag, "saveShownPopupConfig: uniqueId=${uniqueId}")
            appPreference.saveShownPopupConfig(uniqueId, true)
        }
    }

    /** 导入从系统文件选择器选中的文件 */
    fun selectFileFromSystem(uri: Uri) {
        Logger.d(logTag, "selectFileFromSystem: uri=$uri")
        launchWithUserCheck(logTag, "selectFileFromSystem", userRepository, appConfigRepository) {
            importSelectedFiles(mutableListOf<Uri>().apply { add(uri) })
        }
    }

    fun handleBookClick(bookId: String) {
        Logger.d(logTag, "handleBookClick: bookId=$bookId")

        // 进阅读页
        readerModuleAccessor.openReader(this, ReaderModuleAccessor2.ReaderOpenRequest(bookId, true))
    }

    fun onClickAddGroupBtn() {
        Logger.d(logTag,"onClickAddGroupBtn")

        if (mutableAddDirButton.value != true) {
            return
        }

        if (checkedBookIds.isEmpty()) {
            Logger.w(logTag,"onClickDeleteBooksBtn: no any checked book")
            return
        }

        // 没有任何分组且不在分组内时，先走分组选择回调；否则弹出分组选择面板
        val groups = groupList.value
        if (groups.isNullOrEmpty() && selectedGroupId == null) {
            EventBus.get(BookImportAnalytics::class.java).trackAddGroupClick()
            // The create-group dialog's callback receives the new group's id and moves the checked
            // books into it through addBookToThisGroup.
            chooseGroup { count -> showSelectedCount(this, count) }
        } else {
            EventBus.get(CollectionTracker::class.java).clickMove()
            // Otherwise the page is asked to show the group picker.
            mutableImportEvent.value = ConsumableHolder(
                SelectGroupState(true)
            )
        }
    }

    fun addBookToThisGroup(groupId: Int?) {
        if (checkedBookIds.isEmpty()) {
            Logger.debug(logTag, "addBookToThisGroup:not select books id=$checkedBookIds!")
            return
        }
        showDialog(DialogAction.Show(false))
        // The old name is the open group's name, or empty on the shelf; the new name stays empty
        // when moving books out of groups.
        val oldGroupName = if (hasSelectedGroup()) {
            findGroupById(selectedGroupId!!)?.name.orEmpty()

        } else {
            ""
        }

        var newTargetGroupName = ""
        if (groupId != null) {
            newTargetGroupName = findGroupById(groupId)?.name.orEmpty()
        }
        if (hasSelectedGroup()) {
            EventBus.get(CollectionTracker::class.java).trackMoveToGroup(
                checkedBookIds.size,
                oldGroupName,
                newTargetGroupName
            )

        } else {
            EventBus.get(BookImportAnalytics::class.java).trackMoveToGroup(
                checkedBookIds.size,
                oldGroupName,
                newTargetGroupName
            )
        }

        // After the move, the dialog is dismissed. Success hides the picker and reloads; a failure
        // shows the server's message or the network-error string.
        viewModelScope.launch {
            val result =
                bookRepository.moveBooksToGroup(checkedBookIds, groupId)
            dismissDialog()
            when (result) {
                is Result.Success -> {
                    mutableImportEvent.value = ConsumableHolder(
                        SelectGroupState(
                            false,
                        )
                    )
                    reloadBooks()
                }

                is Result.Failed -> {
                    showToast(
                        result.errorMsg
                            ?: context.getString(R.string.str_network_error)
                    )
                }

                else -> {
                    showToast(
                        context.getString(R.string.str_network_error)
                    )
                }
            }
        }
    }

    fun getBookCoverEnabled(): LiveData<Boolean> {
        return flagFour
    }

    fun getAddBookEnabled(): LiveData<Boolean> {
        return loading
    }

    fun onClickBookInfoBtn() {
        Logger.debug(logTag, "onClickBookInfoBtn")
        if (bookInfoButtonEnabled.value != true) return

        // BookInfoBtn 只处理单本 book
        if (checkedBookIds.size != 1 || checkedGroupIds.isNotEmpty()) {
            Logger.warn(logTag, "onClickBookInfoBtn: selected item is not a single book")
            return
        }

        val bookId = checkedBookIds.first()
        val matchedBook = bookListState2.value?.list?.firstOrNull { it.bookId == bookId }
        if (matchedBook == null) {
            Logger.error(logTag, "onClickBookInfoBtn: matchedBook is null bookId:$bookId")
            return
        }

        // The dialog gets the resolved title and author and the formatted import date, which is
        // empty when the time is not positive.
        bookInfoOpenEvent.value = ConsumableHolder(
            ShowBookInfoEditDialogUiState(
                bookId,
                matchedBook.title.resolve(context).toString(),
                matchedBook.author.resolve(context).toString(),
                formatCreatedAt(matchedBook.createdAtMillis)
            )
        )
    }

    fun badgeCheckIn(){

        viewModelScope.launch {
            userRepository.badgeCheckIn()
        }
    }

    fun getPopupConfigFlow2(): Flow<PopupConfig?> = popupConfigFlow

    fun onClickBookInfoSave(
        bookId: String,
        oldBookTitle: String,
        newBookTitle: String,
        newAuthor: String
    ) {
        Logger.debug(
            logTag,
            "onClickBookInfoSave: bookId=${bookId}, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        // Both fields are trimmed, so a title made only of spaces becomes empty and renameBook
        // rejects it.
        renameBook(
            bookId,
            oldBookTitle,
            newBookTitle.trim(),
            newAuthor.trim()
        )
    }

    fun trackBookSelected(data: HomeBannerItemUiState?) {
        if (data != null) {
            EventBus.get(BookImportAnalytics::class.java).trackBannerClick(data)
        }
    }

    // Renamed on the JVM because the public bookCountState property already has a getter with this
    // name.
    @JvmName("getBookCountStateFn")
    fun getBookCountState(): LiveData<HomeReadingStatsUiState> {
        return bookCountState
    }

    fun openAllCategories() {
        navigate(BookAllCategoryActivity.createRoute(null))
        EventBus.get(CategoryTracker::class.java).trackCategoryClick("all")
    }

    fun changeHomeTabBarState(show: Boolean) {
        viewModelScope.launch {
            appConfigRepository.updateHomeTabBar(show)
        }
    }

    // Renamed on the JVM because the categoryList property already has a getter with this name.
    @JvmName("getCategoryListFn")
    fun getCategoryList(): LiveData<List<HomeRecommendBookUiState>> {
        return bannerItems3
    }

    /**
     * A null bannerList opens the route with null and is tracked as an empty name. openAllCategories
     * tracks "all" instead.
     */
    fun openCategory(categoryInfo: BookCategoryInfo?) {
        navigate(BookAllCategoryActivity.createRoute(categoryInfo))
        EventBus.get(CategoryTracker::class.java).trackCategoryClick(
            categoryInfo?.genreName ?: ""
        )
    }

    fun getBookTabVisible(): LiveData<Boolean> {
        return bookTabVisible
    }

    fun onClickCoverBtn() {
        Logger.debug(logTag, "onClickCoverBtn")
        if (coverButtonEnabled.value != true) return

        // The cover flag requires exactly one checked book, so the first one is the selection.
        val selectedBook: Book? =
            getOrderedBooks().firstOrNull()
        if (selectedBook == null) {
            Logger.warn(logTag, "onClickCoverBtn: selected book is null")
            return
        }

        navigate(
            ChangeBookCoverActivity.createRoute(
                ChangeBookCoverActivity.Params(
                    selectedBook.bookId,
                    selectedBook.title,
                    selectedBook.author,
                    selectedBook.cover
                )
            )
        )
        AnalyticsUtil.trackEvent("rdify_ainvest_readifyHome_cover_elementClick")
    }

    fun checkReviewRatingDialogOnHomeVisible() {
        // The check is started at most once
        if (!isFirstShow) {
            return
        }
        isFirstShow = false
        viewModelScope.launch {
            try {
                val hasShown = ReaderPreference.hasReviewRatingPromptShown()
                val hasPending = ReaderPreference.isReviewRatingPromptPending()
                // Already shown: a leftover pending mark is cleared. Pending but not shown: it is
                // marked shown, the mark is cleared and snackbarEvent is raised. Neither: nothing
                // happens.
                when {
                    hasShown -> {
                        if (hasPending) {
                            ReaderPreference.clearReviewRatingPromptPending()
                        }
                    }

                    hasPending -> {
                        // Mark the pending prompt as shown and notify the home page
                        ReaderPreference.markReviewRatingPromptShown()
                        ReaderPreference.clearReviewRatingPromptPending()

                        getFirstLoadFlag2.value = ConsumableHolder(Unit)
                    }
                }
            } finally {
                pendingReload = false
            }
        }
    }

    // Renamed on the JVM because the homeUiState property already has a getter with this name.
    @JvmName("getHomeUiStateFn")
    fun getHomeUiState(): LiveData<HomeSearchBarUiState?> {
        // The cast only widens the type argument to nullable; generics are erased, so no runtime
        // check happens.
        @Suppress("UNCHECKED_CAST")
        return bannerLiveData as LiveData<HomeSearchBarUiState?>
    }

    // Clearing the group shows the whole shelf again.
    fun onClickManageBooks() {
        EventBus.get(BookImportAnalytics::class.java).trackManageClick()
        selectGroupIndex(null)
    }

    fun onClickCreateGroupMenuInner(callback: (Int) -> Unit) {
        Logger.d(logTag, "onClickCreateGroupMenuInner")
        val inputState = InputFieldState()
        val errorData = MutableLiveData<TextValue>()
        val title = DialogTitle.standard().copy(TextValue.Res(R.string.str_library_new_group_title))
        val content = TextValue.Text("")
        val hint = TextValue.Res(R.string.str_library_group_entry_name_hint)
        // Save runs onCreateGroupSaveClick, which writes failures into errorData under the field;
        // names are capped at 50 characters.
        val saveButton = DialogButton.positive().copy(
            text = TextValue.Res(R.string.str_save),
            onClick = { onCreateGroupSaveClick(inputState, errorData, callback) }
        )
        val cancelButton = DialogButton.negative().copy(
            text = TextValue.Res(R.string.str_cancel),
            onClick = { onCreateGroupCancelClick() }
        )
        showDialog(
            DialogRequest.Input(
                title = title,
                content = content,
                hint = hint,
                inputState = inputState,
                confirmButton = saveButton,
                cancelButton = cancelButton,
                cancelable = false,
                maxLength = 50,
                showCounter = false,
                errorText = errorData
            )
        )
    }

    fun getShelvesSortMenuItems(afterClickAction: () -> Unit): List<ShelvesSortMenuItem> {
        val currentSortType = sortTypeFlow.value
        // One menu item per sort type, with the current one marked; a tap changes the sort, runs
        // afterClickAction and reports the choice.
        return ShelvesSortType.entries.map { type ->
            ShelvesSortMenuItem(type.name, TextValue.Res(type.titleRes), type == currentSortType) {
                onSortTypeSelected(type, afterClickAction, it)
            }
        }
    }

    fun onClickCreateGroupMenu() {
        if (isLibraryEditMode()) {
            EventBus.get(CollectionTracker::class.java).trackCreateGroupClick()
        } else {
            EventBus.get(HomeEventTracker::class.java).trackCreateGroupClick()
        }
        // Closes the menu popup before the dialog opens; the created group's id is only used to
        // reload the shelf.
        _menuPopupEvent.value = ConsumableHolder(MenuPopupState(false))
        onClickCreateGroupMenuInner { onGroupCreatedFromMenu(it) }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        mStateFlow.value = mStateFlow.value.copy(isStart = false)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Logger.d(logTag, "HomeViewModel: onResume")
        if (!isFirstLoad) {
            // 获取用户类型
            val userType = if (userRepository.getLoginInfo().isMemberLogin) CbasUserType.FREE.value
            else CbasUserType.GUEST.value
            // isFirstLoad starts false and is set false below, so this block runs on every resume.
            // It reports the user type (member or guest), the user's email (empty when absent) and
            // the book count, then reloads books and groups.
            AnalyticsUtil.logEventWithParams(
                "rdify_ainvest_readifyHome",
                mapOf(
                    "type" to userType,
                    "regisId" to (userRepository.getUserInfo()?.email ?: ""),
                    "num" to bookRepository.getAllDisplayBookListWrapperFlow().value.books.size,
                    "state" to "voiceoverclose"
                )
            )
            bookRepository.refreshDisplayBookList()
            viewModelScope.launch {
                loadMainShelvesList()
            }
        }
        isFirstLoad = false
        mStateFlow.value = mStateFlow.value.copy(isStart = true)
    }

    // Leaving the screen always ends edit mode and drops the selection.
    override fun onStop(owner: LifecycleOwner) {
        onShelvesExitEdit()
    }

    override fun onCleared() {
        bannerEnabled.removeObserver(homeBannerObserver)
        super.onCleared()
    }

    fun onClickDeleteBooksBtn() {
        Logger.d(logTag, "onClickDeleteBooksBtn")
        if (deleteButtonEnabled.value != true) {
            return
        }
        // precheckDeleteBooks copies both lists, so later selection changes don't alter the
        // delete. Only directly checked books are counted for tracking.
        precheckDeleteBooks(checkedBookIds, checkedGroupIds)
        EventBus.get(CollectionTracker::class.java).trackDeleteBooks(checkedBookIds.size)
    }

    fun onClickImportFromFiles() {
        importFromFile()
        EventBus.get(BaseEventTracker::class.java).trackImportFromFilesClick()
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_popup_importFromFilesBtn")
    }

    fun onClickImportFromPc() {
        handleClickImportFromComputer()
        EventBus.get(BaseEventTracker::class.java).trackImportFromPcClick()
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_popup_importPcBtn")
    }

    fun onClickImportBooksBtn() {
        Logger.i(logTag, "onClickImportBooksBtn")
        EventBus.get(HomeEventTracker::class.java).trackImportBooksClick()
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_bookList_importBtn")
        showImportBooksMenu()
    }

    fun onClickMoreDeleteMenu() {
        Logger.d(logTag, "onClickMoreDeleteMenu")
        val groupIds = ArrayList<Int>()
        // Outside a group's page no group is set, and the precheck receives two empty lists.
        moreMenuGroupId?.let { groupIds.add(it) }
        // No books are passed, so onClickDeleteBooksBtnInner expands the group into its books, and
        // the confirm gets an empty originCheckedBookIds, which picks a group warning.
        precheckDeleteBooks(ArrayList(), groupIds)
    }

    fun onClickMoreEditGroupMenu() {
        moreMenuGroupId?.let { editGroup(it) }
    }

    fun onClickPinBtn() {
        if (mutableLoading.value != true) {
            return
        }
        val books = getSelectedBooks()
        val groups = getSelectedGroups()
        if (books.isEmpty() && groups.isEmpty()) {
            return
        }
        val isPinned = mutableRefreshing.value == true
        // The action follows the pin state shown: a pinned state unpins, anything else pins.
        // Example: b1 pinned and the newest pick, b2 unpinned, gives pin false, and only b1
        // changes.
        val pin = !isPinned
        // Pinning stamps every changed book with one shared time from bookIdFlow.
        // Unpinning writes 0L as the pinned time.
        val pinTime = if (!isPinned) bookIdFlow() else 0L
        // Only entries whose pin state actually changes are updated
        val groupsToUpdate = groups.filter { it.pinned != pin }
        val booksToUpdate = books.filter { it.pinned != pin }
            .map { it.copy(pinned = pin, pinnedTime = pinTime) }
        AnalyticsUtil.logEvent(
            if (!isPinned) "rdify_ainvest_readifyHome_libraryToolbar_librarypin"
            else "rdify_ainvest_readifyHome_libraryToolbar_libraryunpin"
        )
        // Loading shows now and is hidden by updatePinState's finally.
        showLoading()
        viewModelScope.launch {
            updatePinState(groupsToUpdate, pin, pinTime, booksToUpdate)
        }
    }

    fun onClickHomePopupLink(link: String) {
        val activity = ActivityRegistry.getTopActivity()
        if (activity != null) {
            adManager.handle(activity, RouteRequest(link, RouteSource.HOME_POPUP))
        }
    }

    fun startAutoUpdateSearchPrompt() {
        if (updateJob?.isActive == true) {
            return // 已启动，避免重复启动
        }

        Logger.d(logTag, "startAutoUpdateSearchPrompt")

        // Each round passes the last prompts back to the repository. An empty result falls back to
        // the default hint, and updateSearchBarUiState skips a hint equal to the current one.
        updateJob = viewModelScope.launch {
            // 只有当协程处于活跃状态时才执行
            while (isActive) {
                // 获取新的搜索提示
                val randomExamplePrompts = searchBooksRepository.getRandomExamplePrompts(
                    1,
                    1,
                    currentExamplePrompts
                )

                setExamplePrompts(randomExamplePrompts)
                val newPrompt = if (randomExamplePrompts.isNotEmpty()) randomExamplePrompts[0].text
                else currentBookId2 // 默认提示词
                setSearchPrompt(newPrompt)
                delay(UPDATE_SEARCH_PROMPT_DELAY)
            }
        }
    }

    // A null title is tracked as empty.
    fun onClickRecommendBook(recommendBookInfo: RecommendBookInfo) {
        launchActivity(RecommendBookDetailActivity.newIntent(recommendBookInfo))
        EventBus.get(BaseEventTracker::class.java).trackRecommendBookClick(recommendBookInfo.title ?: "")
    }

    // Clearing updateJob lets startAutoUpdateSearchPrompt start a new loop; the log line appears
    // only when a loop was running.
    fun stopAutoUpdateSearchPrompt() {
        val isWorking = updateJob?.isActive == true
        // 取消协程
        updateJob?.cancel()
        updateJob = null
        if (isWorking) {
            Logger.d(logTag, "stopAutoUpdateSearchPrompt")
        }
    }

    // Data classes, so remove, indexOf and contains match entries by id rather than by instance.
    private sealed class HomeBanner {
        data class BookItem(val bookId: String) : HomeBanner()
        data class GroupItem(val groupId: Int) : HomeBanner()
    }

    private fun compareBookNames(left: String, right: String): Int = compareNames(left, right)

    private fun compareBookNamesReversed(left: String, right: String): Int = compareNames(right, left)

    // Sorts book items by the given type; pinned books are not set apart.
    private fun List<HomeAllBookUiState>.getSortedBookList(type: ShelvesSortType): List<HomeAllBookUiState> =
        sortBooks(this, type)

    /** The groups, under the name the group picker reads. */
    @get:JvmName("groupsLiveDataValue")
    val groupsLiveData: LiveData<List<LibraryGroupInfo>> get() = getGroupsLiveData()

    /** The group picker's "new group": creates a group and moves the checked books into it. */
    fun onClickMoveBooks() {
        // The new group's id goes to onGroupSelected, which moves the checked books into it.
        onClickCreateGroupMenuInner { groupId -> onGroupSelected(groupId) }
    }

    /** Banner item callbacks: a tap routes to the banner's target; close rebuilds the list. */
    private fun relayBannerState(item: HomeBannerItemUiState) = onClickBannerItem(item)

    private fun relayRefresh() = updateBannerItemUiStateList()

    // ---- What the home page's screens and the class's own code call by these names ----

    /** Import requests: the page opens the file picker. */
    private val importFileEvent: MutableLiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    /** Rows of the all-books list to bind again. */
    private val itemUpdateLiveData: MutableLiveData<ConsumableHolder<BaseViewModel.ItemUpdateEvent>> = MutableLiveData()

    /** Whether the home tab bar shows: the configured setting, hidden through edit mode. */
    private val tabBarVisible: MutableLiveData<Boolean> = MutableLiveData(true)

    /** Set false when a pull-to-refresh request finished. */
    private val refreshingLiveData: MutableLiveData<Boolean> = MutableLiveData(false)

    /** The review rating prompt is due. */
    private val getFirstLoadFlag2: MutableLiveData<ConsumableHolder<Unit>> = MutableLiveData()

    /** Whether a file import is being prepared. */
    private val importingState: MutableLiveData<Boolean> = MutableLiveData(false)

    // Prompts from the last rotation, handed back to the repository on the next.
    private var currentExamplePrompts: List<ExamplePrompt> = emptyList()

    // A getter, so each read asks the repository again.
    private val displayBookListFlow get() = bookRepository.getAllDisplayBookListWrapperFlow()

    private val isEditModeFlow: StateFlow<Boolean> get() = isEditMode

    private val homeEventFlow: StateFlow<HomeLifecycleState> get() = mStateFlow

    private val displayModeLiveData: MutableLiveData<HomeAllBookDisplayMode> get() = displayMode

    private val routeHandler: RouteHandler get() = adManager

    /** The page's dialog events: the import choice dialog's show and hide, and Unit when no onboarding is due. */
    val navigateEvent: MediatorLiveData<ConsumableHolder<out Any>> =
        MediatorLiveData<ConsumableHolder<out Any>>().apply { addSource(bookDetail) { value = it } }

    /** A fresh event each time [navigateEvent] says no guest onboarding is due. */
    val onboardingDismissEvent: LiveData<ConsumableHolder<Unit>> =
        MediatorLiveData<ConsumableHolder<Unit>>().apply {
            // peek leaves the original event unconsumed, and only the onboarding signal's Unit
            // passes. A MediatorLiveData forwards only while it has an active observer.
            addSource(navigateEvent) { if (it.peek() == Unit) value = ConsumableHolder(Unit) }
        }

    // Public names over the holders above, and several don't match their content: loadingEvent is
    // the file picker request, pinEnabled the tab bar visibility and homeTabBarVisible the
    // refresh-finished flag.
    val loadingEvent: LiveData<ConsumableHolder<Boolean>> get() = importFileEvent
    val loadingEvent2: LiveData<ConsumableHolder<Boolean>> get() = booleanEventLiveData
    val itemUpdateEvent: LiveData<ConsumableHolder<BaseViewModel.ItemUpdateEvent>> get() = itemUpdateLiveData
    val updateDataEvent: LiveData<ConsumableHolder<BaseViewModel.ItemUpdateEvent>> get() = itemUpdateLiveData
    val remindDialogEvent: LiveData<ConsumableHolder<ContentUiState>> get() = openReaderEvent
    val deletePreCheckEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> get() = toastEvent
    val selectGroupEvent: LiveData<ConsumableHolder<SelectGroupState>> get() = readerEvent
    val bookInfoEditEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>> get() = importEvent
    val onboardingEvent: LiveData<ConsumableHolder<Boolean>> get() = confirmEventLive
    val snackbarEvent: LiveData<ConsumableHolder<Unit>> get() = getFirstLoadFlag2
    val pinEnabled: LiveData<Boolean> get() = tabBarVisible
    val homeTabBarVisible: LiveData<Boolean> get() = refreshingLiveData
    val allBookListUiState: LiveData<List<CompareItemModel>> get() = bookItems
    val resumeReadingListState: LiveData<HomeAllBookListUiState> get() = bookListState3
    val titleBarUiState: LiveData<HomeAllBooksTitleBarUiState> get() = bookSheet
    val editModeFlow: StateFlow<Boolean> get() = isEditMode
    val bookShelves: LiveData<List<HomeBannerItemUiState>> get() = allBooks2
    val homeUiState: LiveData<HomeSearchBarUiState> get() = bannerLiveData
    val deleteEnabled: LiveData<Boolean> get() = emptyState
    val categoryList: LiveData<List<HomeRecommendBookUiState>> get() = bannerItems3
    val importing: LiveData<Boolean> get() = importingState

    @get:JvmName("shareResultEventValue")
    val shareResultEvent: LiveData<ConsumableHolder<SensitiveCheckState>> get() = getShareResultEvent()

    @get:JvmName("popupConfigFlow2Value")
    val popupConfigFlow2: Flow<PopupConfig?> get() = popupConfigFlow

    fun startActivity(request: NavigationRequest) = navigate(request)

    private fun launchActivity(request: NavigationRequest) = navigate(request)

    private fun getSearchParams(): SearchBooksActivity.Params = buildSearchParams()

    private fun getAllBookDisplayMode(): HomeAllBookDisplayMode = getCurrentDisplayMode()

    private fun setBottomBarVisible(visible: Boolean) = tabBarVisible.updateValue(visible)

    private fun refreshToolbarState() = updateTitleBarUiState()

    private fun reportBatchShare(result: BathShareResult) = trackBatchShareResult(result)

    private fun getSelectedGroupId(): Int? = selectedGroupId

    private fun isLibraryEditMode(): Boolean = isEditMode.value

    private fun onShelvesExitEdit() = exitEditMode()

    private fun showImportBooksMenu() = showImportChoiceDialog()

    private fun editGroup(groupId: Int) = showRenameGroupDialog(groupId)

    private fun getSelectedBooks(): List<Book> = getOrderedBooks()

    private fun getSelectedGroups(): List<LibraryGroupInfo> = getOrderedGroups()

    private fun onSortTypeSelected(type: ShelvesSortType, afterClickAction: (() -> Unit)?, item: ShelvesSortUiState) =
        onSortItemClick(type, afterClickAction, item)

    private fun deleteBooksAndGroups(bookIds: List<String>?, groupIds: List<Int>?) = confirmToDeleteBooks(bookIds, groupIds)

    /** From the group page: the whole group went away, so the page closes back to home. */
    private fun returnToHome() = finish()

    // Uses setValue, so callers must be on the main thread; the key names the list whose row the
    // page rebinds.
    private fun updateListItem(key: String, uiState: Any) {
        itemUpdateLiveData.value = ConsumableHolder(BaseViewModel.ItemUpdateEvent(key, uiState))
    }

    private fun notifyItemChanged(key: String, uiState: Any) = updateListItem(key, uiState)

    /** The selection [item] moves to the front: the newest pick decides the pin button's state. */
    private fun bringItemToFront(item: HomeBanner) {
        bannerItems.remove(item)
        bannerItems.add(0, item)
    }

    private fun handleReaderEvent(event: ConsumableHolder<SelectGroupState>) {
        Logger.d(logTag, "selectGroupEvent: ${event.peek()}")
    }

    // Only Loading is handled: show true displays loading, and false hides it.
    private fun updatePageState(state: PageState) {
        when (state) {
            is PageState.Loading -> if (state.show) showLoading(false) else hideLoading()
        }
    }

    private fun onRenameConfirm(input: InputModel, viewModel: HomeViewModel, bookId: String, oldTitle: String, author: String) =
        Companion.onRenameConfirm(input, viewModel, bookId, oldTitle, author)

    private fun onRenameCancel(viewModel: HomeViewModel) = Companion.onRenameCancel(viewModel)

    private fun launchShareDisclaimerDialog(books: List<Book>, isShelfPage: Boolean) =
        launchShareDisclaimerDialog(this, books, isShelfPage)

    /** Checks the books for content that can't be shared, then uploads the rest and shares the link. */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun shareBooks(books: List<Book>, isShelfPage: Boolean) = sensitiveCheck(books)

    /** The share of the checked books starts with the disclaimer. */
    @Suppress("UNUSED_PARAMETER")
    private fun shareBooksBatch(viewModel: HomeViewModel, bookIds: List<String>) {
        // Ids with no book in the repository drop out; the resolved list stays in allBooks for
        // reporting.
        allBooks = bookIds.mapNotNull { bookRepository.getBookById(it) }
        showShareDisclaimerDialog(allBooks)
    }

    // toList copies, so later changes to the checked lists don't reach the delete in progress.
    private fun precheckDeleteBooks(bookIds: List<String>, groupIds: List<Int>) =
        onClickDeleteBooksBtnInner(bookIds.toList(), groupIds.toList())

    /**
     * Asks the server which of the books can go: none held back gives the plain confirm, else the
     * dialog that lists the shared books apart.
     */
    @Suppress("UNUSED_PARAMETER")
    private suspend fun deleteCheckedBooksAndGroups(
        bookIds: List<String>,
        groupIds: List<Int>,
        viewModel: HomeViewModel,
        originCheckedBookIds: List<String>,
    ) {
        showLoading()
        // A failed precheck shows the network-error toast, and nothing is deleted.
        val result = bookRepository.deletePreCheck(bookIds)
        hideLoading()
        if (result !is Result.Success) {
            showToast(R.string.str_network_error)
            return
        }
        val (canNotDelete, canDelete) = result.data
        if (canNotDelete.isEmpty()) {
            showDeleteConfirm(originCheckedBookIds, bookIds, groupIds)
        } else {
            showDeleteConfirmDialog(originCheckedBookIds, canNotDelete, canDelete, bookIds, groupIds)
        }
    }

    private fun startImportBook() = importingState.updateValue(true)

    private fun stopImportBook() = importingState.updateValue(false)

    /** Today's reading stats, for the refresh that waits on them. */
    private suspend fun awaitS4Result() = requestReadingStats()

    private suspend fun refreshUiState() {
        bookRepository.refreshDisplayBookList()
        bookRepository.libraryGroupRepository.getAllDisplayGroupList(true)
        requestReadingStats()
    }

    /** The shelf's books and groups again from the repositories. */
    private fun reloadBooks() {
        // The book refresh is requested directly and the group list in a coroutine; both feed
        // allBooksFlow.
        bookRepository.refreshDisplayBookList()
        viewModelScope.launch { loadMainShelvesList() }
    }

    private suspend fun loadMainShelvesList() = bookRepository.libraryGroupRepository.getAllDisplayGroupList()

    /** With no group yet, the checked books go into a group made for them. */
    private fun chooseGroup(onGroupCreated: (Int) -> Unit) = onClickCreateGroupMenuInner(onGroupCreated)

    private fun showSelectedCount(viewModel: HomeViewModel, groupId: Int) = viewModel.addBookToThisGroup(groupId)

    /** Opens the group [groupId] (null: all books) on the shelf. */
    private fun selectGroupIndex(groupId: Int?) {
        // selectedGroupId is not an allBooksFlow input, so the new filter shows the next time
        // books, groups or sort type emit; reloadBooks asks the repositories to reload.
        selectedGroupId = groupId
        // The group page's more menu deletes or renames the group it shows.
        moreMenuGroupId = groupId
        updateTitleBarUiState()
        reloadBooks()
    }

    private fun onGroupCreatedFromMenu(groupId: Int) {
        Logger.d(logTag, "onGroupCreatedFromMenu: groupId=$groupId")
        reloadBooks()
    }

    /** Creates the group named in the dialog; a refused name shows the server's reason under the field. */
    private fun onCreateGroupSaveClick(
        inputState: InputFieldState,
        errorData: MutableLiveData<TextValue>,
        callback: (Int) -> Unit,
    ) {
        // An empty trimmed name does nothing. Success dismisses the dialog, reloads the groups and
        // passes the new id on; a failure writes its message into errorData without dismissing.
        val name = inputState.text.trim()
        if (name.isEmpty()) return
        ServiceManager.get(BookImportAnalytics::class.java).trackCreateGroup(name)
        viewModelScope.launch {
            when (val result = bookRepository.libraryGroupRepository.createGroup(name)) {
                is Result.Success -> {
                    dismissDialog()
                    bookRepository.libraryGroupRepository.getAllDisplayGroupList()
                    callback(result.data.groupId)
                }
                is Result.Failed -> errorData.value = TextValue.Text(getGroupErrorMessage(result))
                else -> errorData.value = TextValue.Res(R.string.str_network_error)
            }
        }
    }

    private fun onCreateGroupCancelClick() {
        Logger.d(logTag, "onClickCreateGroupMenuInner click cancel")
    }

    /** Pins or unpins the selected groups and books, then reloads the shelf. */
    private suspend fun updatePinState(
        groups: List<LibraryGroupInfo>,
        pin: Boolean,
        pinTime: Long,
        books: List<Book>,
    ) {
        // Groups are pinned before books, and the shelf reloads after both; loading hides even
        // when a call throws.
        try {
            if (groups.isNotEmpty()) {
                bookRepository.libraryGroupRepository.pinGroups(groups.map { it.groupId }, pin, pinTime)
            }
            if (books.isNotEmpty()) bookRepository.pinBook(books)
            reloadBooks()
        } finally {
            hideLoading()
        }
    }

    private fun setExamplePrompts(prompts: List<ExamplePrompt>) {
        currentExamplePrompts = prompts
        examplePrompts = prompts
    }

    private fun setSearchPrompt(prompt: String) = updateSearchBarUiState(prompt)

    // Pinned items: the most recently pinned first.
    private class PinTimeComparator : Comparator<HomeAllBookUiState> {
        override fun compare(o1: HomeAllBookUiState, o2: HomeAllBookUiState) = o2.pinTime.compareTo(o1.pinTime)
    }

    private class ShelfItemComparator : Comparator<CompareItemModel> {
        /**
         * Newest timestamp first.
         */
        override fun compare(o1: CompareItemModel, o2: CompareItemModel) = o2.timestamp.compareTo(o1.timestamp)
    }

    // ---- Called by the home page, its collectors and the group page ----

    /** Imports the files picked in the system picker. */
    fun importSelectedFiles(uris: List<Uri>?) = handleSelectFile(uris)

    fun setPendingGroupId(page: Int) {
        pendingGroupId = page
    }

    fun observeHomeTabBarState() = observerHomeTabBarState()

    // postValue, so callers may call these setters from any thread.
    fun setTabBarVisible(visible: Boolean) = tabBarVisible.postValue(visible)

    fun setRecommendBooks(list: List<HomeRecommendBookUiState>) = bannerItems2.postValue(list)

    fun setCategories(list: List<HomeCategoryUiState>) = bookItems2.postValue(list)

    /** After a sign-in change: recommendations, categories and today's stats for that user. */
    suspend fun reloadForLogin() {
        recommendRepository.requestRecommendBookList()
        recommendRepository.requestBookCategoryList()
        requestReadingStats()
    }

    fun openLink(link: String) = onClickHomePopupLink(link)

    /** The group page shows the group [groupId]; its own model loads the shelf, as home's pages load home's. */
    fun setGroupId(groupId: Int?) {
        // Only a non-null group on a ViewModel whose books are not yet loaded triggers setup:
        // initPageData(false) keeps guest onboarding off, and loadAllBooks builds the list. Later
        // calls only switch the group.
        selectGroupIndex(groupId)
        if (groupId != null && !allBooksLoaded) {
            initPageData(false)
            loadAllBooks()
        }
    }

    fun refreshShelf() = reloadBooks()

    fun loadAllBooks() {
        // The flag goes up before the observers start, so their immediate callbacks can build the
        // list; the last line builds it from the current value in case none of them fires.
        allBooksLoaded = true
        initPageDataAfterGetAllBookDisplayMode()
        updateAllBooksToUiState(bookRepository.allDisplayBookListWrapperFlow.value.books)
    }

    fun setBookChecked(bookId: String, checked: Boolean) = onBookCheckedChanged(bookId, checked)

    fun setGroupChecked(groupId: Int, checked: Boolean) = onGroupCheckedChanged(groupId, checked)

    fun getSortOptions(afterClickAction: () -> Unit): List<ShelvesSortMenuItem> = getShelvesSortMenuItems(afterClickAction)

    fun openPage(request: NavigationRequest) = navigate(request)

    private val currentDisplayMode: HomeAllBookDisplayMode get() = getCurrentDisplayMode()

    private fun List<CompareItemModel>.getSortedList(type: ShelvesSortType): List<CompareItemModel> = sortShelfItems(this, type)

    /** The more menu's "add to group". */
    fun addDirButton() = onClickAddGroupBtn()

    /** The group page's more menu "rename": the group the page shows. */
    fun renameGroup() = onClickMoreEditGroupMenu()

    /** Whether the shelf holds no books yet; the banner section shows while it does. */
    val libraryEmpty: LiveData<Boolean> get() = isEmptyState

    /** The edit menu's share entry: 1 to 20 books selected. */
    val shareEnabled: LiveData<Boolean> get() = addDirEnable

    /** The edit menu's row for guests (share, no cover entry); members get the cover entry. */
    val shareRowVisible: LiveData<Boolean> get() = loginTypeState

    /** Whether the selection is pinned, so the pin entry offers "unpin". */
    val pinned: LiveData<Boolean> get() = refreshing

    /** The edit menu's "add to group" entry: books and no group selected. */
    val groupingEnabled: LiveData<Boolean> get() = addDirButton

    /** The edit menu's delete entry. */
    fun confirmDeleteBooks() = onClickDeleteBooksBtn()
}
