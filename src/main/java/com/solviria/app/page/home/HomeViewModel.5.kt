package com.solviria.app.page.home

import ad.AdManager
import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import bookimport.BookImportAnalytics
import app.analytics.collection.CollectionTracker
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.updateLiveDataValue
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.VersionDataWrapper
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.getDisplayStyle
import com.solviria.app.extensions.isCheckedInMode
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.reader.page.uistate.ContentUiState
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import util.holder.ConsumableHolder
import app.uistate.CompareItemModel
import app.uistate.HomeCategoryUiState
import app.uistate.HomeReadingStatsUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.SearchPromptUpdateState
import app.uistate.ShowDeletePreCheckDialogUiState
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import logging.Logger
import eventbus.EventBus
import sharing.GenerateShareState
import sharing.SensitiveCheckState

@HiltViewModel
class HomeViewModel @Inject constructor(
    @ApplicationContext
    private val context: Context,
    private val userRepository: IUserRepository,
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
    private val adManager: AdManager,
    private val appConfigRepository: AppConfigRepository,
    private val readingStatRepository: IReadingStatRepository,
    private val appPreference: IAppPreference,
) : BaseViewModel() {
    private var isRefreshing = false
    private var examplePrompts: List<ExamplePrompt> = emptyList()
    private var pendingName: String? = null
    private var pendingUri: Uri? = null

    val titleState: LiveData<HomeTitleUiState> = MutableLiveData()

    val bannerLiveData: MutableLiveData<HomeSearchBarUiState> = MutableLiveData()
    /**
     * Same instance as bannerLiveData, exposed read-only.
     */
    val bookListState: LiveData<HomeSearchBarUiState> = bannerLiveData
    val allBookItems: MutableLiveData<List<CompareItemModel>> = MutableLiveData(emptyList())
    val deleteButtonEnabled = MutableLiveData<Boolean>()
    val bookInfoButtonEnabled = MutableLiveData<Boolean>()
    val coverButtonEnabled = MutableLiveData<Boolean>()
    val displayMode = MutableLiveData(HomeAllBookDisplayMode.default())

    val uiStateFlow: MutableStateFlow<SearchPromptUpdateState> =
        MutableStateFlow(SearchPromptUpdateState())
    val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>> = MutableLiveData()
    val bookInfoEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()
    /**
     * Same instance as bookInfoEvent.
     */
    val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>> = bookInfoEvent
    val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = MutableLiveData()
    val bookActionState = MutableLiveData<ConsumableHolder<GenerateShareState>>(
        null
    )
    /**
     * Same instance as bookActionState, which starts out null.
     */
    val shareEvent: LiveData<ConsumableHolder<GenerateShareState>> = bookActionState

    val isEditMode = MutableStateFlow(false)
    private val checkedBookIds = arrayListOf<String>()
    private val checkedGroupIds = mutableListOf<Int>()

    private val bannerItems: MutableList<HomeBanner> = mutableListOf()
    private val bannerItems2: MutableLiveData<List<HomeCategoryUiState>> = MutableLiveData()

    private var bookCount = 0

    private val loadingState: LiveData<Boolean> = MutableLiveData(false)

    private val headerState = MutableLiveData<HomeReadingStatsUiState>()

    private val isEmptyState: LiveData<Boolean> = MutableLiveData(false)

    // all books
    private val allBooksFlow: StateFlow<VersionDataWrapper<List<CompareItemModel>>> =
        MutableStateFlow(VersionDataWrapper.empty())

    /**
     * Empty until books load. Until then the batch-share titles are an empty string.
     */
    private var allBooks = emptyList<Book>()

    /** Result of a batch share, reported to analytics by its display name. */
    private enum class BathShareResult(val displayName: String) {
        Succeed("succeed"),
        PartSucceed("partSucceed"),
        Restricted("Restricted"),
        UploadFailed("uploadFailed"),
        Canceled("canceled");

        // The tracking calls use toString, so they send the display name, e.g. "partSucceed"
        // rather than "PartSucceed".
        override fun toString(): String {
            return displayName
        }
    }

    companion object

    private fun renameBook(bookId: String, oldBookTitle: String, newBookTitle: String, newAuthor: String) {
        Logger.d(
            logTag,
            "renameBook: bookId=${bookId}, oldBookTitle=${oldBookTitle}, newBookTitle=${newBookTitle}, newAuthor=${newAuthor}"
        )
        if (hasSelectedGroup()) {
            EventBus.get(CollectionTracker::class.java).trackRenameBook(oldBookTitle, newBookTitle)
        } else {
            EventBus.get(BookImportAnalytics::class.java).trackRenameBook(oldBookTitle, newBookTitle)
        }
        AnalyticsUtil.trackEvent(
            "rdify_ainvest_readifyHome_popup_save",
            mapOf("name" to newBookTitle, "title" to oldBookTitle)
        )
        // The rename and save analytics above are sent even when this check rejects the title.
        // Only an empty string is rejected; a title of spaces gets through.
        if (newBookTitle.isEmpty()) {
            Logger.e(logTag, "renameBook: newBookTitle is empty")
            return
        }
        // Loading is shown before the coroutine starts and hidden after both the success and
        // failure branches.
        showLoading()
        viewModelScope.launch {
            val result = bookRepository.renameBook(bookId, newBookTitle, newAuthor)
            if (result is Result.Success) {
                // The books are reloaded before the success toast. A failed rename does not
                // reload.
                reloadBooks()
                showToast(R.string.str_bookinfo_change_succ)
            } else {
                showToast(R.string.str_rename_failed)
            }
            hideLoading()
        }
    }

    private fun onHomeBannerChanged(show: Boolean?) {
        Logger.d(logTag, "showHomeBanner: show=${show}")
        updateBannerItemUiStateList()
    }

    private fun onBookImportEvent(event: ConsumableHolder<Boolean>) {
        // Only peeks, so the event stays unconsumed for any other observer of the same holder.
        if (event.peek() == true) {
            EventBus.get(BookImportAnalytics::class.java).trackImportSucceed()
        }
    }

    private fun onDisplayModeChanged(mode: HomeAllBookDisplayMode) {
        handleDisplayModeChanged()
    }

    private fun updateEditMode(newEditMode: Boolean) {
        // Skips the log when the mode is unchanged. The StateFlow would ignore an equal value
        // anyway.
        if (isEditMode.value == newEditMode) return
        Logger.i(logTag, "updateEditMode: ${isEditMode.value} -> ${newEditMode}")

        isEditMode.value = newEditMode
    }

    private fun replaceItem(old: HomeBanner, new: HomeBanner) {
        val index = bannerItems.indexOf(old)

        // If old is missing, nothing happens. indexOf uses equals, so only the first equal entry
        // is replaced.
        if (index >= 0) {
            bannerItems[index] = new
        }
    }

    private fun trackBatchShareResult(result: BathShareResult) {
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
        val firstBook = getOrderedBooks().firstOrNull()
        val isExampleBook = firstBook?.isExampleBook() == true
        // Needs edit mode, exactly one checked book, no checked group, and a first ordered book
        // that is not an example book.
        val newValue =
            isEditMode && checkedBookSize == 1 && checkedGroupSize == 0 && firstBook != null && !isExampleBook
        Logger.i(
            logTag,
            "updateCoverBtnEnable: newValue=${newValue}, isEditMode=${isEditMode}, checkedBookSize=${checkedBookSize}, checkedGroupSize=${checkedGroupSize}"
        )
        updateLiveDataValue(coverButtonEnabled, newValue)
    }

    private fun updateBookInfoBtnEnable() {
        val isEditMode = isEditMode.value
        val checkedBookSize = checkedBookIds.size
        val checkedGroupSize = checkedGroupIds.size
        // Same rule as the cover button, but without the example-book check.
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
        val items = allBookItems.value.orEmpty()
        val checkableBooks = items.filterIsInstance<HomeAllBookUiState>().filter { it.isCheckable }
        val checkableGroups = items.filterIsInstance<HomeAllBookGroupUiState>()
            .filter { it.isCheckable }

        // With nothing checkable, select-all must not read as complete. Without this, the two
        // `all` calls below would both be true on empty lists.
        if (checkableBooks.isEmpty() && checkableGroups.isEmpty()) {
            return false
        }

        // This runs before the group check. If there are no checkable books, `all` is true and the
        // groups alone decide.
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
        // Returning early when nothing changes skips the redraw and leaves the id lists untouched.
        if (groupState.isChecked == isChecked) return

        groupState.setChecked(isChecked)
        // An unset mode falls back to GRID here, while isGridMode and getCurrentDisplayMode fall
        // back to HomeAllBookDisplayMode.default().
        val displayMode = displayMode.value ?: HomeAllBookDisplayMode.GRID
        groupState.setItemViewBgColor(displayMode.getDisplayStyle(isChecked))
        groupState.setShowCoverMaskView(displayMode.isCheckedInMode(isChecked))
        notifyItemChanged("allBookList", groupState)

        val groupId = groupState.groupInfo.groupId
        val item = HomeBanner.GroupItem(groupId)
        if (isChecked) {
            // The group's checked state and its view are already updated above; this only keeps
            // the id from being added twice and the item from being brought to the front again.
            if (checkedGroupIds.contains(groupId)) return

            checkedGroupIds.add(groupId)
            bringItemToFront(item)
        } else {
            // Kotlin's remove on a MutableList<Int> takes the element, not an index (that is
            // removeAt), so this drops the group id itself.
            checkedGroupIds.remove(groupId)
            removeItem(item)
        }
    }

    private fun updateDeleteBtnEnable() {
        val isEditMode = isEditMode.value
        // Books and groups count together, so 0 books and 2 groups still enable delete.
        val checkedBookSize = checkedBookIds.size + checkedGroupIds.size
        val newValue = isEditMode && checkedBookSize > 0

        // Only a change is logged, but the value is still passed to updateLiveDataValue every
        // time.
        if (deleteButtonEnabled.value != newValue) {
            Logger.i(
                logTag,
                "updateDeleteBtnEnable: ${deleteButtonEnabled.value} -> ${newValue}, isEditMode=${isEditMode}, checkedBookSize=${checkedBookSize}"
            )
        }

        updateLiveDataValue(deleteButtonEnabled, newValue)
    }

    private fun isGridMode(): Boolean {
        val displayMode = displayMode.value ?: HomeAllBookDisplayMode.default()
        return displayMode == HomeAllBookDisplayMode.GRID
    }

    private fun getCurrentDisplayMode(): HomeAllBookDisplayMode {
        return displayMode.value ?: HomeAllBookDisplayMode.default()
    }

    private fun getGroupErrorMessage(failed: Result.Failed): String {
        // Two known error codes map to local strings. Any other code uses the server message, or
        // the network error text when that message is null.
        return when (failed.errorCode) {
            220031 -> context.resources.getString(R.string.str_library_group_name_existed)
            100000 -> context.resources.getString(R.string.str_library_group_name_Invalid)
            else -> failed.errorMsg ?: context.getString(R.string.str_network_error)
        }
    }

    private suspend fun requestReadingStats() {
        if (!LoginType.isLoggedIn(userRepository.loginInfo.loginType)) {
            Logger.d(logTag, "requestReadingStats: !LoginType.isLoggedIn(userRepository.getLoginInfo().loginType)")
            // postValue can be called from any thread. If several posts arrive before the main
            // thread runs, only the last value is delivered.
            headerState.postValue(HomeReadingStatsUiState.empty())
            return
        }

        // Members and guests read today's stats from different repository calls, but both are
        // mapped with fromDto.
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

}
