package com.solviria.app.page.home

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.analytics.collection.CollectionTracker
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.extensions.getDisplayStyle
import com.solviria.app.extensions.isCheckedInMode
import com.solviria.app.extensions.toListItemState
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import eventbus.EventBus
import util.holder.ConsumableHolder
import app.uistate.CompareItemModel
import app.uistate.HomeCategoryUiState
import app.uistate.HomeReadingStatsUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.SearchPromptUpdateState
import app.uistate.ShowDeletePreCheckDialogUiState
import importing.BookImportAnalytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger

class HomeViewModel(
    private val userRepository: IUserRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor2: ReaderModuleAccessor2,
    private val uiActionDispatcherImpl: UiActionDispatcherImpl,
    private val ttsRepository: ITtsRepository,
    private val appConfigRepository: AppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository,
    private val shareUserCase: ShareUserCase,
) : BaseViewModel() {
    private var isDataLoaded = false
    private var currentGroupId: Int? = null
    private var isPendingRefresh = false

    // 标题相关
    private val titleUiState: LiveData<HomeTitleUiState> = MutableLiveData()

    private val _bannerLiveData = MutableLiveData<HomeSearchBarUiState>()
    private val bookListState: LiveData<HomeSearchBarUiState> = _bannerLiveData

    private var bookGroupMap: Map<Int, List<HomeAllBookUiState>> = emptyMap()

    private val libraryGroups = MutableLiveData<List<LibraryGroupInfo>>()

    // 事件相关
    private val checkEvent = MutableLiveData<ConsumableHolder<Boolean>>()
    private val bookInfoButtonEnabled = MutableLiveData<Boolean>()

    private val uiStateFlow = MutableStateFlow(SearchPromptUpdateState())
    private val contentUiEvent: LiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()
    private val deletePreCheckEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = MutableLiveData()

    private val finishEvent = MutableLiveData<ConsumableHolder<Unit>>()
    private val coverNavEvent = MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>()
    private val mutableLoginEvent = MutableLiveData<ConsumableHolder<Unit>>()

    private val isEditMode = MutableStateFlow(false)

    /**
     * 选择编辑书籍列表
     */

    private val checkedBookIds: MutableList<String> = mutableListOf()
    private val checkedGroupIds: MutableList<Int> = mutableListOf()

    private val _homeCategories = MutableLiveData<List<HomeCategoryUiState>>()
    private val homeCategories: LiveData<List<HomeCategoryUiState>> = _homeCategories
    private val recommendBooks = MutableLiveData<List<HomeRecommendBookUiState>>()

    private val mutableRenameDialog = MutableLiveData<Boolean>()
    private val renameDialog: LiveData<Boolean> = mutableRenameDialog
    private val _readingStats = MutableLiveData<HomeReadingStatsUiState>()
    private val readingStats: LiveData<HomeReadingStatsUiState> = _readingStats
    private val _isRefreshing = MutableLiveData<Boolean>()
    private val isRefreshing: LiveData<Boolean> = _isRefreshing
    private val _selectGroupEvent = MutableLiveData<ConsumableHolder<SelectGroupState>>()
    private val selectGroupEvent: LiveData<ConsumableHolder<SelectGroupState>> = _selectGroupEvent
    private val confirmEvent = MutableLiveData<ConsumableHolder<Boolean>>()


    /**
     * 确认删除选选中书籍
     */
    private fun confirmToDeleteBooks(
        bookIds: List<String>?,
        needDeleteGroupIds: List<Int>? = null,
        skipBookIds: List<String>? = null,
    ) {
        Logger.info(TAG, "confirmToDeleteBooks,bookIds=$bookIds needDeleteGroupIds=$needDeleteGroupIds")
        viewModelScope.launch {
            try {
                showLoading()
                // 某些书不可以删除，但可以移动到主书库
                if (!skipBookIds.isNullOrEmpty()) {
                    // This runs before any group is deleted. These books then sit in the main
                    // library rather than in a group that is about to be removed.
                    bookRepository.moveBooksToGroupInDb(skipBookIds, null)
                }
                val deleteGroupSuccessful =
                    if (!needDeleteGroupIds.isNullOrEmpty()) {
                        bookRepository.libraryGroupRepository.deleteGroup(needDeleteGroupIds) is Result.Success
                    } else true

                // Books are deleted only after group deletion succeeds. If it fails, no book is
                // touched and the failure toast is shown. With both lists empty, the result is
                // still treated as success.
                val successful =
                    if (deleteGroupSuccessful && !bookIds.isNullOrEmpty()) {
                        bookRepository.deleteBooks(bookIds) is Result.Success
                    } else deleteGroupSuccessful
                if (successful) {
                    Logger.info(TAG, "confirmToDeleteBooks: success")
                    showToast(R.string.str_delete_books_success)
                    EventBus.get(BookImportAnalytics::class.java).reportDeleteSuccess()

                    reloadBooks()

                    if (getSelectedGroupId() != null) {
                        // Only the first id in needDeleteGroupIds is compared with the open group.
                        // Deleting the open group at any later position does not return to Home.
                        if (needDeleteGroupIds?.getOrNull(0) == getSelectedGroupId()) {
                            // 当前分组已经被整体删除，返回到Home
                            returnToHome()
                        }
                    }
                } else {
                    Logger.error(TAG, "confirmToDeleteBooks: failed!")
                    showToast(R.string.str_delete_books_failed)
                }
            } catch (e: Throwable) {
                Logger.error(TAG, Log.getStackTraceString(e))
            } finally {
                hideLoading()
            }
        }
    }

    private fun launchShareDisclaimerDialog(androidViewModel: HomeViewModel, selectedBooks: List<Book>, isShelfPage: Boolean) {
        // The coroutine runs in the scope of the given view model, so it is cancelled when that
        // model is cleared.
        androidViewModel.viewModelScope.launch {
            androidViewModel.shareBooks(selectedBooks, isShelfPage)
        }
    }




    private val confirmEventLive: LiveData<ConsumableHolder<Boolean>> = confirmEvent


    /**
     * 统计选中的书籍与分组，并发起删除流程
     */
    private fun onClickDeleteBooksBtnInner(checkedBookListTemp: List<String>, checkedGroupListTemp: List<Int>) {
        // Book ids of checked groups are expanded through bookGroupMap; a group missing from the
        // map adds nothing. Ids are not deduplicated, so a book checked directly and also inside a
        // checked group is counted twice. For example, 2 checked books plus a group holding 3
        // books gives 5.
        val allSelectBookIdList = (checkedBookListTemp + checkedGroupListTemp
            .mapNotNull { bookGroupMap[it] }
            .flatten()
            .map { it.bookId }).toList()

        Logger.debug(TAG,"onClickDeleteBooksBtnInner: allSelectBookIdList=${allSelectBookIdList.size}")

        EventBus.get(BookImportAnalytics::class.java).reportDeleteClick(
            bookCount = allSelectBookIdList.size,
            groupCount = checkedGroupListTemp.size
        )
        AnalyticsUtil.reportClick("rdify_ainvest_readifyHome_libraryToolbar_deleteBtn")

        // Both analytics reports above are sent even when nothing is checked. A checked group with
        // no books still goes on to deletion, because the group list is not empty.
        if (allSelectBookIdList.isEmpty() && checkedGroupListTemp.isEmpty()) {
            Logger.debug(TAG,"onClickDeleteBooksBtnInner: no any checked book")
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
        // Ties fall back to the title, then to orderTime, so the order stays stable between
        // rebuilds.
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
        // Returns true only when this long press enters edit mode. If edit mode is already active,
        // it returns false.
        return if (!androidViewModel.isEditMode.value) {
            // A long press on an item that cannot be checked still enters edit mode, but with
            // nothing checked.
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
        val isGroupSelected = checkedGroupIds.contains(group.groupId)
        val groupUiState = HomeAllBookGroupUiState(
            groupInfo = group,
            displayMode = displayMode,
            checkable = true,
            showCheckBox = isEditMode.value,
            backgroundColor = displayMode.getDisplayStyle(isGroupSelected),
            showOverlay = displayMode.isCheckedInMode(isGroupSelected),
            isChecked = isGroupSelected,
            isPinnedState = group.pinned,
            pinTimestamp = group.pinTime ?: 0L,
            showPinnedMark = group.pinned,
        )
        groupUiState.clickAction = { onGroupClick(this, it) }
        groupUiState.visibilityPredicate = { applyGroupSelection(this, it) }
        return groupUiState
    }

    private fun compareShelfItems(
        sortType: ShelvesSortType,
        a: CompareItemModel,
        b: CompareItemModel,
    ): Int {
        val c = when (sortType) {
            // Each item ranks by the larger of count and id. For example, count 5 and id 3 rank as
            // 5.
            ShelvesSortType.RECENT_READ -> compareLongs(
                maxOf(a.count, a.id),
                maxOf(b.count, b.id),
            )

            ShelvesSortType.RECENT_IMPORT -> compareLongs(a.id, b.id)
            ShelvesSortType.READ_PROGRESS -> compareDoubles(a.progress, b.progress)
            ShelvesSortType.BOOK_TITLE -> compareBookNames(a.name, b.name)
            ShelvesSortType.BOOK_TITLE_DESC -> compareBookNamesReversed(a.name, b.name)
        }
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

}
