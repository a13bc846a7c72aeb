package com.solviria.app.page.home

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.k_2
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
import kotlinx.coroutines.Job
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

/**
 * Screen state for the home library. The bookIdFlow parameter defaults to the current wall-clock
 * time in milliseconds, and a caller can pass another lambda in its place.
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

    private lateinit var examplePrompts: List<ExamplePrompt>

    private var shareJob: Job? = null

    private var currentBookId: String? = null

    private var isEditMode2: Boolean = false

    private var coverUri: Uri? = null

    companion object {

        /**
         * Upper bound on the list returned by filterRecentBooks in edit mode. With 12 qualifying
         * books, only the 8 most recently read are kept.
         */
        private const val MAX_RECENT_BOOK_COUNT = 8

        /**
         * Kept in the companion object, so the dialog callbacks get the view model as an argument
         * and hold no implicit reference to it. The entered text becomes the new title, and
         * oldBookTitle and newAuthor are passed to renameBook unchanged.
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

    private var allBooksLoaded: Boolean = false

    private var isRefreshing = false

    private var pendingGroupId: Int? = null

    private var selectedGroupId: Int? = null

    private var editMode3: Boolean = false

    private var isFirstLoad2: Boolean = false

    private val ttsControlBarViewModel: TtsControlBarViewModel

    private val mutableBannerState: MutableLiveData<HomeTitleUiState>

    val bannerState: LiveData<HomeTitleUiState>

    private val bannerLiveData: MutableLiveData<HomeSearchBarUiState>

    private val bookListState: LiveData<HomeSearchBarUiState>

    private val bannerItemUiStates: MutableLiveData<List<HomeBannerItemUiState>>

    private val allBooks2: LiveData<List<HomeBannerItemUiState>>

    private val bannerEnabled: LiveData<Boolean>

    private val popupConfigFlow: Flow<PopupConfig>

    private val allBooksTitleBarUiState: MutableLiveData<HomeAllBooksTitleBarUiState>

    private val bookSheet: LiveData<HomeAllBooksTitleBarUiState>

    private val bookListState2: MutableLiveData<HomeAllBookListUiState>

    private val bookListState3: LiveData<HomeAllBookListUiState>

    private val allBookItems: MutableLiveData<List<CompareItemModel>>

    private val bookItems: LiveData<List<CompareItemModel>>

    private lateinit var bookGroupMap: Map<Int, List<HomeAllBookUiState>>

    private val libraryGroups: MutableLiveData<List<LibraryGroupInfo>>

    private val groupList: LiveData<List<LibraryGroupInfo>>

    private val bookIndexMap: Map<String, Int>

    private val checkEvent: MutableLiveData<ConsumableHolder<Boolean>>

    private val booleanEvent: LiveData<ConsumableHolder<Boolean>>

    private val editModeEvent: MutableLiveData<ConsumableHolder<Boolean>>

    private val booleanEventLiveData: LiveData<ConsumableHolder<Boolean>>

    private val mutableLoading: MutableLiveData<Boolean>

    private val loading: LiveData<Boolean>

    private val mutableRefreshing: MutableLiveData<Boolean>

    private val refreshing: LiveData<Boolean>

    private val deleteButtonEnabled: MutableLiveData<Boolean>

    private val emptyState: LiveData<Boolean>

    private val mutableFlagTwo: MutableLiveData<Boolean>

    private val bookTabVisible: LiveData<Boolean>

    private val bookInfoButtonEnabled: MutableLiveData<Boolean>

    private val flagThree: LiveData<Boolean>

    private val coverButtonEnabled: MutableLiveData<Boolean>

    private val flagFour: LiveData<Boolean>

    private val mutableAddDirEnable: MutableLiveData<Boolean>

    private val addDirEnable: LiveData<Boolean>

    private val loginTypeState: LiveData<Boolean>

    private val mutableAddDirButton: MutableLiveData<Boolean>

    private val addDirButton: LiveData<Boolean>

    private val isNormalMode: MutableLiveData<Boolean>

    private val editMode: LiveData<Boolean>

    private val editModeFlag: MutableLiveData<Boolean>

    private val flagEight: LiveData<Boolean>

    private val mutableBookDetail: MutableLiveData<ConsumableHolder<UiStateBase>>

    private val bookDetail: LiveData<ConsumableHolder<UiStateBase>>

    private val displayMode: MutableLiveData<HomeAllBookDisplayMode>

    private val sortTypeFlow: MutableStateFlow<ShelvesSortType>

    private val collator: Collator

    private val uiStateFlow: MutableStateFlow<SearchPromptUpdateState>

    private val eventLiveData: MutableLiveData<ConsumableHolder<ContentUiState>>

    private val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>>

    private val bookInfoEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>>

    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>>

    private val deleteDialog: MutableLiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>

    private val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>

    private val bookActionState: MutableLiveData<ConsumableHolder<GenerateShareState>>

    private val shareEvent: LiveData<ConsumableHolder<GenerateShareState>>

    private val bookInfoOpenEvent: MutableLiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>>

    private val importEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>>

    private val finishEvent: MutableLiveData<ConsumableHolder<Unit>>

    private val errorEvent: LiveData<ConsumableHolder<Unit>>

    private val coverNavEvent: MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>

    private val guestOnboardingEventLive: LiveData<ConsumableHolder<GuestOnboardingStartTarget>>

    private val mutableLoginEvent: MutableLiveData<ConsumableHolder<Unit>>

    private val loginEvent: LiveData<ConsumableHolder<Unit>>

    // A StateFlow, so value is never null and click handlers can read the mode synchronously.
    private val isEditMode: MutableStateFlow<Boolean>

    // checkedBookIds, checkedGroupIds and bannerItems are only changed in place. enterEditMode and
    // exitEditMode always reset all three together, so they describe the same selection.
    private val checkedBookIds: MutableList<String>

    private val checkedGroupIds: MutableList<Int>

    private val bannerItems: MutableList<HomeBanner>

    private val currentBookId2: String

    private val bookItems2: MutableLiveData<List<HomeCategoryUiState>>

    private val bannerList: LiveData<List<HomeCategoryUiState>>

    private val bannerItems2: MutableLiveData<List<HomeRecommendBookUiState>>

    private val bannerItems3: LiveData<List<HomeRecommendBookUiState>>

    private val mutableLoadingState: MutableLiveData<Boolean>

    private val loadingState: LiveData<Boolean>

    private val headerState: MutableLiveData<HomeReadingStatsUiState>

    private val bookCountState: LiveData<HomeReadingStatsUiState>

    private val mutableRenameDialog: MutableLiveData<Boolean>

    private val isEmptyState: LiveData<Boolean>

    private val mutableImportEvent: MutableLiveData<ConsumableHolder<SelectGroupState>>

    private val readerEvent: LiveData<ConsumableHolder<SelectGroupState>>

    private val confirmEvent: MutableLiveData<ConsumableHolder<Boolean>>

    private val confirmEventLive: LiveData<ConsumableHolder<Boolean>>

    private val allBooksFlow: StateFlow<VersionDataWrapper<out List<CompareItemModel>>>

    private var isFirstLoad = false

    private val refreshAction: () -> Unit

    private val keyRelay: ValueRelay<String>

    private var allBooks: List<Book> = emptyList()

    // toString returns displayName, so the reported label is the exact string given here,
    // including its capitalisation.
    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled")
            ;

        override fun toString() = displayName
    }

    // hideLoading runs before the result is checked, so the loading state is cleared on both
    // success and failure.
    private suspend fun createShare(bookIds: List<String>) {
        val result = shareUserCase.generateShare(bookIds)
        Logger.d(logTag, "createShare: result=$result")
        hideLoading()
        if (result is Result.Success) {
            val info: ShareInfo = result.data

            context.startActivity(
                k_2.b(
                    info.url
                )
            )

            // Only the counts are compared, not the ids. Sharing 5 ids while allBooks holds 5
            // books counts as Succeed, and 3 of 5 counts as PartSucceed.
            val succeedResult: BathShareResult = if (bookIds.size == allBooks.size) {
                BathShareResult.Succeed
            } else {
                BathShareResult.PartSucceed
            }
            reportBatchShare(succeedResult)
            return
        }
        // Every non-success result is reported as Canceled and followed by the failure toast.
        reportBatchShare(BathShareResult.Canceled)
        showToast(R.string.str_generate_share_failed)
    }

    // The previous selection is replaced, not merged. bannerItems lists the books first and then
    // the groups, each in input order. updateEditMode runs last, so anything it triggers sees the
    // filled lists.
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
        bannerItems.addAll(defaultCheckedBookIdList.map { HomeBanner.BookItem(it) })
        bannerItems.addAll(defaultBookGroupIdList.map { HomeBanner.GroupItem(it) })
        updateEditMode(true)
    }

    private fun exitEditMode() {
        // Returns early when not in edit mode, so repeated exits do not log or call
        // updateEditMode(false) again.
        if (!isEditMode.value) {
            return
        }
        Logger.d(logTag, "exitEditMode")
        checkedBookIds.clear()
        checkedGroupIds.clear()
        bannerItems.clear()
        updateEditMode(false)
    }

    // A null userSelectMode toggles the mode. If nothing is stored yet, the toggle starts from
    // DEFAULT. For example, GRID with a null argument becomes LIST.
    private fun switchDisplayMode(userSelectMode: HomeAllBookDisplayMode?) {
        val currentMode = displayMode.value ?: HomeAllBookDisplayMode.DEFAULT
        val targetMode = userSelectMode ?: when(currentMode) {
            HomeAllBookDisplayMode.GRID -> HomeAllBookDisplayMode.LIST
            HomeAllBookDisplayMode.LIST -> HomeAllBookDisplayMode.GRID
        }
        AnalyticsUtil.reportEvent("rdify_ainvest_readifyHome_libraryToolbar_viewSwitchBtn",
            mapOf("name" to if (targetMode == HomeAllBookDisplayMode.LIST) DisplayMode.LIST else DisplayMode.GRID)
        )
        Logger.d(logTag, "switchDisplayMode: targetMode=${targetMode}")
        // The UI value changes at once. Saving happens later in viewModelScope, so it is dropped
        // if the scope is cancelled before it runs.
        displayMode.updateValue(targetMode)
        viewModelScope.launch {
            appConfigRepository.saveHomeAllBookDisplayMode(targetMode)
        }
    }

    // The recent-books cut only applies when isEditMode2 is true. Otherwise the list is returned
    // unchanged, with no size limit and no filtering.
    private fun filterRecentBooks(bookList: List<Book>): List<Book> {
        return if (isEditMode2) {
            // A lastReadAtMillis of 0 or less means the book was never read, so it is left out.
            // Books whose status is not NORMAL are also dropped.
            bookList.filter { it.bookStatus == BookStatus.NORMAL && it.lastReadAtMillis > 0 }
                .sortedWith(RecentBookComparator())
                // 仅展示最近阅读的 8 本书，不是全部
                .take(MAX_RECENT_BOOK_COUNT)
        } else {
            bookList
        }
    }

    private fun handleClickAllBookItem(homeAllBookUiState: HomeAllBookUiState) {
        Logger.i(logTag, "handleClickAllBookItem: homeBookUiState=${homeAllBookUiState}")
        // A book that is not clickable is ignored in both edit and normal mode.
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
            // The checked flag is read from the latest list state rather than the passed-in item.
            // The toggle therefore flips the current value even if the clicked item is stale. If
            // the book is no longer listed, the click does nothing.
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

    // The button is enabled only in edit mode with at least one book checked and no group checked.
    // Two books plus one group leaves it disabled.
    private fun updateAddDirButtonEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        val enable = isEditMode &&
                checkedBookSize > 0 &&
                checkedGroupSize == 0
        // Only a change is logged. updateValue still runs every time.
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

    // Reads the current snapshot of the flow without waiting. Returns null when the group data is
    // not loaded yet or when no group has that id.
    private fun findGroupById(groupId: Int): LibraryGroupInfo? {
        return bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data?.find { it.groupId == groupId}
    }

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
            // Unlike book items, the toggle uses the isChecked value on the passed-in group state.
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

    // Orders by lastReadAtMillis, newest first. sortedWith is stable, so books with equal times
    // keep their incoming order.
    private class RecentBookComparator : Comparator<Book> {

        override fun compare(o1: Book, o2: Book) = o2.lastReadAtMillis.compareTo(o1.lastReadAtMillis)
    }

}
