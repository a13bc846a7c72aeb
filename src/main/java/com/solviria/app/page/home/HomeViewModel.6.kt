package com.solviria.app.page.home

import action.Action
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteSource
import com.solviria.app.data.router.action.UiActionDispatcherImpl
import com.solviria.app.data.usecase.ShareUserCase
import com.solviria.app.extensions.withServerConfig
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.page.uistate.SelectGroupState
import util.holder.ConsumableHolder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import locator.ServiceLocator
import logging.Logger
import app.router.RouteRequest
import share.SensitiveCheckState
import store.ValueStore
import dialog.TextValue
import tracker.HomeTracker
import app.uistate.HomeAllBooksTitleBarUiState
import app.uistate.HomeBannerItemUiState
import uistate.HomeListItemUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.ShowBookInfoEditDialogUiState
import app.uistate.ShowDeletePreCheckDialogUiState

class HomeViewModel(
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor,
    private val uiActionDispatcher: UiActionDispatcherImpl,
    private val appConfigRepository: AppConfigRepository,
    private val shareUserCase: ShareUserCase,
) : BaseViewModel() {

    private val bookIdFlow: Action<Long> = Action()

    private val refreshAction: Action<Unit> = Action()

    private val bannerLiveData: LiveData<HomeTitleUiState> = MutableLiveData()

    private val searchBarState: MutableLiveData<HomeSearchBarUiState?> = MutableLiveData()

    val searchBarUiState: LiveData<HomeSearchBarUiState?> = searchBarState

    private var bookCount: Int = 0

    private var examplePrompts: List<ExamplePrompt>? = null

    private var currentUri: Uri? = null

    private var stateFlag: Boolean = false

    private var bookGroupMap: Map<Int, List<HomeAllBookUiState>> = emptyMap()

    private val mutableLoading = MutableLiveData(false)

    private val mutableRefreshing = MutableLiveData(false)

    private val mutableFlagTwo = MutableLiveData(true)

    private val mutableAddDirEnable = MutableLiveData(false)

    val editModeFlag = MutableLiveData(false)

    val displayMode = MutableLiveData<HomeAllBookDisplayMode>()

    private val bookInfoEvent = MutableLiveData<ConsumableHolder<SensitiveCheckState>>()

    private val deleteDialog = MutableLiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>()

    private val bookInfoOpenEvent = MutableLiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>>()

    val importEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>> = bookInfoOpenEvent

    private val finishEvent = MutableLiveData<ConsumableHolder<Unit>>()

    val errorEvent: LiveData<ConsumableHolder<Unit>> = finishEvent

    private val coverNavEvent = MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget?>>()

    val guestOnboardingEventLive: LiveData<ConsumableHolder<GuestOnboardingStartTarget?>> = coverNavEvent

    private val mutableLoginEvent = MutableLiveData<ConsumableHolder<Unit>>()
    val loginEvent: LiveData<ConsumableHolder<Unit>> = mutableLoginEvent

    private val isEditMode = MutableStateFlow(false)

    private var currentBookId: String? = null

    private val checkedBookIds = mutableListOf<String>()

    private val checkedGroupIds = mutableListOf<Int>()

    // Selected books and groups, in the order they were selected
    private val bannerItems = mutableListOf<HomeBanner>()

    private val pageName: String = ""

    private val listItems = MutableLiveData<List<HomeListItemUiState>>()

    val flagLiveData: LiveData<Boolean> = MutableLiveData(false)

    private val selectGroupEvent = MutableLiveData<ConsumableHolder<SelectGroupState>>()

    private val searchPromptStore: ValueStore<String> = ValueStore()

    /**
     * Outside edit mode both flags are forced to false. In edit mode, mutableLoading is true when
     * anything is selected, and mutableRefreshing takes the pinned state of the earliest
     * still-present selection, or false when none is found.
     */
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

    /**
     * Enabled only in edit mode with exactly one group and no books selected. The log fires only
     * when the value changes, but updateValue is still called every time.
     */
    private fun updateRenameBtnEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        val newValue = isEditMode && checkedBookSize == 0 && checkedGroupSize == 1
        val oldValue = mutableFlagTwo.value
        if (oldValue != newValue) {
            Logger.warn(
                logTag(),
                "updateRenameBtnEnable: $oldValue -> $newValue, isEditMode=$isEditMode, checkedBookSize=$checkedBookSize, checkedGroupSize=$checkedGroupSize"
            )
        }
        mutableFlagTwo.updateValue(newValue)
    }

    private fun updateShareBtnEnable() {
        val isEditMode = this.isEditMode.value
        val checkedBookSize = checkedBookIds.size
        // Groups are expanded to their books through bookGroupMap, and a group missing from the
        // map adds 0. For example, groups of 8 and 10 plus 3 loose books give 21, which disables
        // sharing.
        val totalCount = checkedGroupIds
            .mapNotNull { bookGroupMap[it] }
            .sumOf { it.size } + checkedBookSize
        // Enabled only for 1 to 20 selected books in total
        val newValue = isEditMode && totalCount > 0 && totalCount <= 20
        val oldValue = mutableAddDirEnable.value
        if (oldValue != newValue) {
            Logger.warn(
                logTag(),
                "updateShareBtnEnable: $oldValue -> $newValue, isEditMode=$isEditMode, checkedBookSize=$checkedBookSize, totalCount=$totalCount"
            )
        }
        mutableAddDirEnable.updateValue(newValue)
    }

    /**
     * The icon shows the mode the switch leads to: GRID shows the list icon and LIST the grid
     * icon. A null displayMode falls back to defaultMode().
     */
    private fun getBookModeIcon(): Int {
        return when (displayMode.value ?: HomeAllBookDisplayMode.defaultMode()) {
            HomeAllBookDisplayMode.GRID -> com.solviria.app.R.drawable.ic_home_book_mode_list
            HomeAllBookDisplayMode.LIST -> com.solviria.app.R.drawable.ic_home_book_mode_grid
        }
    }

    private fun hasStateChanged(
        old: HomeAllBooksTitleBarUiState?,
        new: HomeAllBooksTitleBarUiState
    ): Boolean {
        // With no previous state, the bar always counts as changed. Fields not listed below are
        // ignored in the comparison.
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
        // Only a TextValue.Text hint yields an old prompt. Any other hint gives null, so the
        // update always goes ahead.
        val oldPrompt = (searchBarState.value?.hint as? TextValue.Text)?.text
        if (oldPrompt == newPrompt) return
        Logger.info(logTag(), "updateSearchBarUiState: $oldPrompt -> $newPrompt")
        // The store is updated before the LiveData, so observers of the bar already find the new
        // prompt stored.
        searchPromptStore.update(newPrompt)
        searchBarState.value = HomeSearchBarUiState(
            TextValue.Text(newPrompt),
            refreshAction,
        )
    }

    // Returns the pinned state of the first selected item that is still present
    private fun getPinnedState(
        selectedBooks: List<Book>,
        selectedGroups: List<LibraryGroupInfo>,
    ): Boolean? {
        val bookMap = selectedBooks.associateBy { it.bookId }
        val groupMap = selectedGroups.associateBy { it.groupId }
        // Walking bannerItems rather than the maps makes selection order decide. Entries whose
        // book or group is no longer in the lists are skipped.
        for (item in bannerItems) {
            val pinned = when (item) {
                is HomeBanner.BookItem -> bookMap[item.bookId]?.pinned
                is HomeBanner.GroupItem -> groupMap[item.groupId]?.pinned
            }
            if (pinned != null) return pinned
        }
        return null
    }

    private suspend fun sensitiveCheck(books: List<Book>) {
        // Loading is hidden before the dialog or the toast. The only-normal branch passes straight
        // to the upload.
        showLoading()
        val (sensitiveBooks, normalBooks) = shareUserCase.checkSensitive(books)
        Logger.info(
            logTag(),
            "sensitiveCheck: sensitiveBooks=$sensitiveBooks,normalBooks=$normalBooks"
        )
        if (sensitiveBooks.isNotEmpty()) {
            hideLoading()
            // No upload starts here. The callback uploads whichever books come back from the
            // sensitive-content dialog.
            bookInfoEvent.value = ConsumableHolder(
                SensitiveCheckState(
                    sensitiveBooks,
                    normalBooks
                ) { shareBooks ->
                    Logger.info(logTag(), "sensitiveCheck: shareBooks=$shareBooks")
                    uploadAndShare(shareBooks)
                }
            )
        } else if (normalBooks.isNotEmpty()) {
            uploadAndShare(normalBooks)
        } else {
            hideLoading()
            showToast(com.readify.app.cn.R.string.str_generate_share_failed)
            // Both lists empty means nothing can be shared, which is reported as Restricted.
            reportBatchShare(BathShareResult.Restricted)
        }
    }

    private fun uploadAndShare(shareBooks: List<ShareBook>) {
        // The upload runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
        viewModelScope.launch {
            shareUserCase.uploadAndShare(shareBooks)
        }
    }

    /**
     * toString returns displayName, so reporting and string templates use these labels instead of
     * the constant names.
     */
    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled"),
        ;

        override fun toString(): String {
            return displayName
        }
    }

    private fun showDeleteConfirm(
        originCheckedBookIds: List<String>,
        needDeleteBookIds: List<String>?,
        needDeleteGroupIds: List<Int>?,
    ) {
        val needDeleteGroupIdsCount = needDeleteGroupIds?.size ?: 0
        val needDeleteBookIdsCount = needDeleteBookIds?.size ?: 0
        // No groups gives the plain delete message. Groups with no originally checked books pick
        // the empty, single or multi-group warning. Groups mixed with checked books always give
        // the multi-group warning. For example, one group and no checked books, with some books to
        // delete, gives the one-group warning.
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
        deleteDialog.value = ConsumableHolder(
            ShowDeletePreCheckDialogUiState(
                mutableListOf(),
                mutableListOf(),
                TextValue.Res(confirmMsgId),
                null,
                { deleteBooks, agree ->
                    deleteBooksAndGroups(needDeleteBookIds, needDeleteGroupIds)
                    ServiceLocator.get(HomeTracker::class.java).onDeleteConfirm()
                    // "num" counts only book ids to delete; groups are not included.
                    AnalyticsUtil.trackEvent(
                        "rdify_ainvest_readifyHome_deleteConfirmDialog_confirmDeleteBtn",
                        mapOf(
                            "num" to (needDeleteBookIds?.size ?: 0),
                        )
                    )
                },
            )
        )

        // Dialog display is tracked on every call, right after the event is posted.
        ServiceLocator.get(HomeTracker::class.java).onDeleteDialogShow()
    }

    private fun enterEditMode() {
        // Only editModeFlag changes here. The button-enable checks read isEditMode.
        editModeFlag.updateValue(true)
    }

    private fun onClickBannerItem(bannerItemUiState: HomeBannerItemUiState) {
        Logger.info(logTag(), "onClickBannerItem: bannerItemUiState=$bannerItemUiState")
        // The click is tracked before the server-config check, so it is recorded even when no
        // routing follows.
        ServiceLocator.get(HomeTracker::class.java).onBannerClick(bannerItemUiState.id)
        withServerConfig(logTag(), "onClickBannerItem", userRepository, appConfigRepository) {
            val activity = ActivityRegistry.topActivity()
            // Routing is skipped when no activity is on top.
            if (activity != null) {
                routeHandler.route(
                    activity,
                    RouteRequest(bannerItemUiState.target, RouteSource.BANNER_CLICK)
                )
            }
        }
    }

    companion object

}
