package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.distinctUntilChanged
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.launchLogged
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import app.uistate.CompareItemModel
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeAllBooksTitleBarUiState
import app.uistate.HomeCategoryUiState
import homeui.HomeHeaderUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeSearchBarUiState
import app.router.RouteHandler
import app.analytics.collection.CollectionTracker
import bookanalytics.BookImportAnalytics
import language.LanguageHelper
import eventbus.EventBus
import logging.Logger
import util.holder.ConsumableHolder
import dialog.DialogButton
import dialog.DialogHandle
import dialog.DialogParams
import dialog.DialogSection
import dialog.TextValue
import contentcheck.SensitiveCheckState
import history.StringHistory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

class HomeViewModel(
    private val context: Context,
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor,
    private val adManager: RouteHandler,
    private val ttsRepository: ITtsRepository,
    private val appConfigRepository: AppConfigRepository,
    private val appPreference: IAppPreference,
    private val ttsControlBarViewModel: TtsControlBarViewModel,
) : BaseViewModel() {

    private var stateFlag = false

    private val mutableBannerState = MutableLiveData<HomeSearchBarUiState>()
    private val bannerLiveData: LiveData<HomeSearchBarUiState> = mutableBannerState

    private val bookListState: MutableLiveData<HomeAllBooksTitleBarUiState> =
        MutableLiveData(HomeAllBooksTitleBarUiState())
    private val bookSheet: LiveData<HomeAllBooksTitleBarUiState> = bookListState

    private val headerState: LiveData<HomeHeaderUiState>

    private val bookListState2: MutableLiveData<HomeAllBookListUiState> =
        MutableLiveData(HomeAllBookListUiState())
    private val bookListState3: LiveData<HomeAllBookListUiState> = bookListState2

    private val allBookItems = MutableLiveData<List<CompareItemModel>>()
    private val bookItems: LiveData<List<CompareItemModel>> = allBookItems

    private var bookGroupMap: Map<Int, List<HomeAllBookUiState>> = emptyMap()

    private val groupList: LiveData<List<LibraryGroupInfo>> = MutableLiveData(emptyList())
    private val mutableFlagTwo = MutableLiveData(false)
    private val mutableAddDirEnable = MutableLiveData(false)

    private val sortTypeFlow = MutableStateFlow(ShelvesSortType.ADD_TIME)
    private val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()

    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()

    private val isEditMode = MutableStateFlow(false)
    private val checkedBookIds = mutableListOf<String>()
    private val checkedGroupIds = mutableListOf<Int>()
    private val currentBookId2 = ""

    private val bannerList: LiveData<List<HomeRecommendBookUiState>> = MutableLiveData()
    /**
     * The category header item appears only outside edit mode. distinctUntilChanged keeps
     * observers from being notified again when a change produces an equal list.
     */
    private val bannerItems3: LiveData<List<HomeCategoryUiState>> =
        combine(isEditMode, sortTypeFlow) { edit, sort ->
            if (!edit) listOf(bannerState(sort)) else emptyList()
        }
            .asLiveData(viewModelScope.coroutineContext).distinctUntilChanged()

    private val mutableLoadingState = MutableLiveData(true)
    private val loadingState: LiveData<Boolean> = mutableLoadingState
    /**
     * The result is false only when the layout preference is true, edit mode is off, and the
     * all-books group has an id other than -1 and a non-empty name. Every other combination yields
     * true.
     */
    private val isEmptyState: LiveData<Boolean> =
        combine(appPreference.getBooksLayoutDriver(), isEditMode) { preferCompact, edit ->
            var isCompact = true
            if (preferCompact) {
                val groupInfo = LibraryGroupInfo.createAllBookGroup()
                var showGroupId = groupInfo.groupId != -1 && groupInfo.groupName.isNotEmpty()
                if (edit) {
                    showGroupId = false
                }
                isCompact = !showGroupId
            }
            isCompact
        }
            .asLiveData(viewModelScope.coroutineContext).distinctUntilChanged()

    private val mutableImportEvent: MutableLiveData<ConsumableHolder<SelectGroupState>>
    private val errorMessageEvent: StringHistory<String>

    companion object {
        // The select event is tracked on every call. Edit mode is entered, with this group
        // pre-checked only if it is checkable, when edit mode is not already on. The result is
        // true only in that case.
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
    }

    private fun buildSearchParams(): SearchBooksActivity.Params {
        // The search page is seeded with a copy of the recent entries held by errorMessageEvent.
        return SearchBooksActivity.Params(errorMessageEvent.recent().toList())
    }

    /**
     * The back press is consumed only while edit mode is on. Otherwise false lets the default back
     * handling run.
     */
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
        Logger.d(logTag(), "onClickRenameBtn")
        if (mutableFlagTwo.value != true) return

        // Exactly one checked group takes precedence over any checked books, goes to the group
        // rename dialog, and skips the rename analytics below.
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
            // Renaming a book needs exactly one checked book. The analytics above have already
            // fired even when this check fails.
            if (checkedBookIds.size != 1) {
                Logger.w(logTag(), "onClickRenameBtn: checkedBookIdList size is not 1")
                return
            }

            val bookId = checkedBookIds[0]
            val currentAllBookList = bookListState2.value?.list ?: emptyList()
            val matchedBook = currentAllBookList.find { it.bookId == bookId }
            // The book is looked up in the current list state, so an id checked before the list
            // changed may no longer match.
            if (matchedBook == null) {
                Logger.e(logTag(), "onClickRenameBtn: matchedBook is null bookId:$bookId")
                return
            }

            // Title and author are resolved to plain strings now, so the confirm handler receives
            // the values shown when the dialog opened.
            val oldTitle = matchedBook.title.resolve(context).toString()
            val bookAuthor = matchedBook.author.resolve(context).toString()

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
        // Only reasons 1 through 7 are submitted. Any other value returns without a network call,
        // so callers get no error for an out-of-range reason.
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

    val ratingEvent: LiveData<HomeSearchBarUiState>
        get() = bannerLiveData

    fun submitReviewFeedback(feedback: String, rating: Float) {
        Logger.d(logTag(), "submitReviewFeedback")
        viewModelScope.launch {
            try {
                showLoading()
                val localUserRepository = userRepository
                // The rating is sent as its Float string form, for example 4.5f becomes "4.5".
                val result = localUserRepository.feedbacks(title = null, content = feedback, score = rating.toString())
                if (result is Result.Success) {
                    showToast(R.string.str_feedback_success)
                } else {
                    Logger.e(logTag(), "submitReviewFeedback: submit failed: result=$result")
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

    fun onRenameOrInfoClicked() {
        Logger.d(logTag(), "onClickRenameOrBookInfoBtn")
        // mutableFlagTwo decides whether the same button renames or opens book info.
        if (mutableFlagTwo.value == true) {
            startRename()
        } else {
            onClickBookInfoBtn()
        }
    }

    fun toggleSelectAll() {
        if (!isEditMode.value) return
        
        // If every selectable item is already checked, this pass unchecks them all. Otherwise it
        // checks them all. Items that are not checkable are left unchanged.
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
        // The UI states are refreshed once after the loop instead of once per item.
        refreshAllUiStates()
    }

    fun shareCheckedBooks() {
        Logger.d(logTag(), "onClickShareBtn")
        if (mutableAddDirEnable.value != true) return

        // Each checked group adds the ids of the books it holds. A group id missing from
        // bookGroupMap adds nothing.
        val groupBookIds = checkedGroupIds.flatMap { groupId ->
             bookGroupMap[groupId]?.map { it.bookId } ?: emptyList()
        }
        // A book checked directly and also inside a checked group is shared once. For example,
        // books [a, b] plus a group holding [b, c] give [a, b, c], size 3.
        val combinedIds = (checkedBookIds + groupBookIds).distinct()

        if (hasSelectedGroup()) {
             EventBus.get(CollectionTracker::class.java).clickBatchShare()
        } else {
             EventBus.get(BookImportAnalytics::class.java).trackShare()
        }

        // Sharing runs only for 1 to 20 distinct books. An empty selection or 21 or more books
        // only logs a warning.
        if (combinedIds.isNotEmpty() && combinedIds.size <= 20) {
            launchLogged(logTag(), "onClickShareBtn", userRepository, appConfigRepository) {
                viewModelScope.launch {
                    shareBooksBatch(this@HomeViewModel, combinedIds)
                }
            }
        } else {
            Logger.w(logTag(), "onClickShareBtn: no any checked book or book size >20")
        }
    }

    fun getVisibleItems(): LiveData<List<CompareItemModel>> {
        return bookItems
    }

    fun importFromFile() {
        Logger.i(logTag(), "handleClickImportFromFile")
        launchLogged(logTag(), "handleClickImportFromFile", userRepository, appConfigRepository) {
            importFileEvent.value = ConsumableHolder(true)
        }
    }

    fun getBookListState(): LiveData<HomeAllBookListUiState> {
        return bookListState3
    }

    fun dismissEditMenu() {
        // Calling this outside edit mode does nothing, so dismissing a menu twice is harmless.
        if (!isEditMode.value) return
        Logger.d(logTag(), "onEditMenuDismissed")
        exitEditMode()
    }

    fun getHeaderState(): LiveData<HomeHeaderUiState> {
        return headerState
    }

    fun markGuestOnboardingSourceShown() {
        // The save runs in a coroutine, so it may still be pending when this method returns.
        viewModelScope.launch {
            val localPreference = appPreference
            localPreference.saveCompletedGuestOnboarding()
        }
    }

    fun getGroupsLiveData(): LiveData<List<LibraryGroupInfo>> {
        return groupList
    }

    
}
