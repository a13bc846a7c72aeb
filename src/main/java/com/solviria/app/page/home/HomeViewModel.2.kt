package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import bookimport.BookImportAnalytics
import app.analytics.collection.CollectionTracker
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.post
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.checkUserSessionAndLogin
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.computer.ComputerImportGuideActivity
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.reader.page.uistate.ContentUiState
import com.readify.app.cn.R
import util.holder.ConsumableHolder
import app.uistate.HomeAllBooksTitleBarUiState
import app.uistate.HomeBannerItemUiState
import app.uistate.HomeTitleUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import app.uistate.UiStateBase
import homestate.toBannerUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import logging.Logger
import app.router.RouteHandler
import service.ServiceManager
import share.GenerateShareState
import state.StateHolder
import dialog.TextValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HomeViewModel(
    private val context: Context,
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
    private val adManager: RouteHandler,
    private val appConfigRepository: AppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {

    private val mutableBannerState = MutableLiveData<HomeTitleUiState>()
    val bannerState: LiveData<HomeTitleUiState> = mutableBannerState

    private val bannerItemUiStates: MutableLiveData<List<HomeBannerItemUiState>> = MutableLiveData()

    private val bannerEnabled: LiveData<Boolean> = MutableLiveData(false)

    private val allBooksTitleBarUiState = MutableLiveData<HomeAllBooksTitleBarUiState>()

    private val editModeEvent = MutableLiveData<ConsumableHolder<Boolean>>()

    private val isNormalMode = MutableLiveData(true)

    private val mutableBookDetail = MutableLiveData<ConsumableHolder<UiStateBase>>()
    val bookDetail: LiveData<ConsumableHolder<UiStateBase>> = mutableBookDetail

    private val displayMode = MutableLiveData<HomeAllBookDisplayMode>()

    private val sortTypeFlow: MutableStateFlow<ShelvesSortType> =
        MutableStateFlow(ShelvesSortType.ofDefault())

    private val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()

    private val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = MutableLiveData()

    private val shareEvent: LiveData<ConsumableHolder<GenerateShareState>> = MutableLiveData()

    private val isEditMode = MutableStateFlow(false)
    private val checkedBookIds: MutableList<String> = mutableListOf()
    private val checkedGroupIds: MutableList<Int> = mutableListOf()
    private var selectedGroupId: Int? = null

    private val loadingState: LiveData<Boolean> = MutableLiveData(true)
    private val refreshAction: () -> Unit = {}
    private val errorMessageEvent: StateHolder<String> = StateHolder()

    private var examplePrompts: List<ExamplePrompt>? = null

    private var isAllBooksReady: Boolean = false
    private var updateAllBooksJob: Job? = null
    private var displayBookList: List<Book>? = null

    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled");

        /**
         * String templates and logs print displayName, e.g. "partSucceed", not the enum constant
         * name.
         */
        override fun toString(): String = displayName
    }

    private fun updateTitleBarUiState() {
        val isEditMode = this.isEditMode.value
        // Books and groups count together, e.g. 2 checked books and 1 checked group give 3.
        val checkedCount = checkedBookIds.size + checkedGroupIds.size
        val allCheckedSelectable = isAllCheckedSelectable()

        val titleValue: TextValue = if (isEditMode) {
            val baseTitle = context.getString(R.string.str_selected)
            // With nothing checked the bare title is shown; otherwise the count follows in
            // full-width brackets, e.g. baseTitle（3）.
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
                // A group id that no longer resolves falls back to the library title instead of
                // showing an empty title.
                val title = groupInfo?.name ?: context.getString(R.string.str_library)
                TextValue.Text(title)
            } else {
                val title = R.string.str_library
                TextValue.Res(title)
            }
        }

        val selectAllTitleRes = if (allCheckedSelectable) {
            R.string.str_notedetail_cselectall
        } else {
            R.string.str_notedetail_selectall
        }

        val allBooksTitleBarUiState = HomeAllBooksTitleBarUiState(
            title = titleValue,
            isEditMode = isEditMode,

            selectAllTitle = TextValue.Res(selectAllTitleRes),
            onClickSelectAll = ::selectAllAction,
            selectAllButtonVisible = hasSelectedGroup() && !isEditMode,

            onClickCancel = ::clickCancelAction,
            editModeCancelButtonVisible = isEditMode,

            onClickSelect = ::clickSelectButtonAction,
            selectButtonVisible = !isEditMode,

            selectModeButtonVisible = !isEditMode,

            bookModeButtonIcon = getBookModeIcon(),
            onClickDisplayModeSwitch = ::clickDisplayModeSwitchAction,
            isGridMode = isGridMode(),
        )

        val oldUiState = this.allBooksTitleBarUiState.value
        // Only the log depends on the change check; the new state is posted every time.
        if (hasStateChanged(oldUiState, allBooksTitleBarUiState)) {
            Logger.info(logTag(), "updateAllBooksTitleBarUiState: isEditMode=$isEditMode, checkedBookSize=${checkedCount}")
        }
        // post delivers asynchronously, so observers see this state after the current main-thread
        // work finishes.
        this.allBooksTitleBarUiState post allBooksTitleBarUiState
    }


    private fun formatCreatedAt(createdAtMs: Long): String {
        // Zero or negative timestamps mean "unknown" and produce an empty string, not an epoch
        // date.
        if (createdAtMs <= 0) return ""
        // Locale.ENGLISH keeps month abbreviations English on any device; there is no space after
        // the comma. A new formatter per call avoids sharing SimpleDateFormat, which is not
        // thread-safe.
        val formatter = SimpleDateFormat("MMM d,yyyy", Locale.ENGLISH)
        return formatter.format(Date(createdAtMs))
    }

    private fun handleClickImportFromComputer() {
        Logger.info(logTag(), "handleClickImportFromComputer")

        val intent = ComputerImportGuideActivity.createIntent()

        startActivity(intent)
    }

    private fun onClickShelvesSortType(sortType: ShelvesSortType) {
        // Re-selecting the current sort type neither persists nor logs anything.
        if (sortTypeFlow.value == sortType) {
            return
        }
        Logger.debug(logTag(), "onClickShelvesSortType: type=$sortType")

        // The flow is updated before the save is launched, so the UI reorders without waiting for
        // storage.
        sortTypeFlow.value = sortType

        viewModelScope.launch {
            appConfigRepository.saveShelvesSortType(sortType.value)
        }
    }

    private fun handleClickSearchForBooksOnline() {
        Logger.info(logTag(), "handleClickSearchForBooksOnline")

        // The search intent is built only once the session check passes; the receiver is qualified
        // because the lambda runs with another receiver.
        checkUserSessionAndLogin(logTag(), "handleClickSearchForBooksOnline", userRepository, appConfigRepository) {
            val intent = SearchBooksActivity.createIntent(getSearchParams())
            this@HomeViewModel.startActivity(intent)
        }
    }

    private fun handleDisplayModeChanged() {
        Logger.debug(logTag(), "handleDisplayModeChanged")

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

    // Rebuilds the all-books list off the main thread; a newer call cancels the pending one.
    private fun updateAllBooksToUiState(bookList: List<Book>) {
        // Until isAllBooksReady is set, list updates are dropped rather than queued, so the first
        // render after it turns true must supply the list itself.
        if (!isAllBooksReady) {
            return
        }
        val displayBooks = filterRecentBooks(bookList)
        // Cancelling before the new launch means only the most recent call can write
        // displayBookList; an older list never overwrites a newer one.
        updateAllBooksJob?.cancel()
        val displayMode = getAllBookDisplayMode()
        updateAllBooksJob = viewModelScope.launch(Dispatchers.Default) {
            displayBookList = displayBooks
        }
    }

    private fun handleWhenEditModeChanged() {
        // The list is rebuilt first so rows pick up the new edit mode before the title bar and
        // buttons refresh.
        updateAllBooksToUiState(bookRepository.allDisplayBookListWrapperFlow.value.books)
        val editMode = isEditMode.value
        Logger.info(logTag(), "handleWhenEditModeChanged:isEditMode=$editMode")
        editModeEvent post ConsumableHolder(editMode)
        isNormalMode post !editMode
        updateTitleBarUiState()
        updateRenameBtnEnable()
        updateCoverBtnEnable()
        updateDeleteBtnEnable()
        updateShareBtnEnable()
        updatePinBtnEnable()
        updateAddDirButtonEnable()
        // The bottom bar is hidden for the whole of edit mode and restored on exit.
        setBottomBarVisible(!editMode)
        updateBookInfoBtnEnable()
    }

    private fun updateBannerItemUiStateList() {
        Logger.debug(logTag(), "updateBannerItemUiStateList")

        // A null value counts as disabled, so no banners appear before the flag is set.
        val itemUiStateList = if (bannerEnabled.value == true) {
            serverConfigRepository.bannerListFlow.value.map { it.toBannerUiState(
                context,
                ::relayBannerState,
                ::relayRefresh
            ) }
        } else emptyList()

        // Assigns with setValue rather than post, so this must run on the main thread.
        bannerItemUiStates.value = itemUiStateList
    }

    private fun initBookAndGroupDataObserver() {
        // 书籍数据初始化
        viewModelScope.launch {
            displayBookListFlow.collect { bookListWrapper ->
                updateAllBooksToUiState(bookListWrapper.books)
            }
        }

        // 分组数据初始化
        viewModelScope.launch {
            // Triggers the group load; results arrive through allDisplayGroupListWrapperFlow
            // below.
            bookRepository.libraryGroupRepository.getAllDisplayGroupList()
        }

        viewModelScope.launch {
            // Group changes re-render books from the current book snapshot, because group
            // membership affects which books are shown.
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.collectLatest {
                updateAllBooksToUiState(bookRepository.allDisplayBookListWrapperFlow.value.books)
            }
        }
    }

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
        Logger.debug(logTag(), "clickCancelAction")

        val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
        bookImportAnalytics.onClickCancel()

        exitEditMode()
    }

    private fun clickSelectButtonAction() {
        // Inside a group the click is reported to the collection tracker, otherwise to book-import
        // analytics; the toolbar event is logged in both cases.
        if (hasSelectedGroup()) {
            val collectionTracker: CollectionTracker = ServiceManager.get(CollectionTracker::class.java)
            collectionTracker.onClickSelect()
        } else {
            val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
            bookImportAnalytics.onClickSelect()
        }
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_libraryToolbar_selectButton")

        // Entering edit mode starts with empty book and group selections; a click while already
        // editing keeps the current selection.
        if (!isEditMode.value) {
            enterEditMode(emptyList(), emptyList())
        }
    }

    private fun clickDisplayModeSwitchAction(displayMode: HomeAllBookDisplayMode) {
        Logger.debug(logTag(), "clickDisplayModeSwitchAction")

        val bookImportAnalytics: BookImportAnalytics = ServiceManager.get(BookImportAnalytics::class.java)
        bookImportAnalytics.onClickDisplayModeSwitch()

        switchDisplayMode(displayMode)
    }
}
