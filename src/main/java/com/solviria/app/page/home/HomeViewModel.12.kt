package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import bookimport.BookImportAnalytics
import category.CategoryTracker
import app.analytics.collection.CollectionTracker
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.book.cover.ChangeBookCoverActivity
import com.solviria.app.page.category.BookAllCategoryActivity
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import com.solviria.app.reader.preference.ReaderPreference
import dialog.DialogAction
import util.holder.ConsumableHolder
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeBannerItemUiState
import app.uistate.HomeCategoryUiState
import app.uistate.HomeReadingStatsUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.HomeTitleUiState
import app.uistate.SearchPromptUpdateState
import app.uistate.ShowBookInfoEditDialogUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import logging.Logger
import share.GenerateShareState
import share.SensitiveCheckState
import eventbus.EventBus

class HomeViewModel(
    private val context: Context,
    private val bookRepository: IBookRepository,
    private val appConfigRepository: AppConfigRepository,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {

    companion object

    val titleUiState2: LiveData<HomeTitleUiState?> = MutableLiveData(null)
    private val searchBarUiState: LiveData<HomeSearchBarUiState?> = MutableLiveData(null)
    private val bannerItemUiStatesList = MutableLiveData<List<HomeBannerItemUiState>?>(null)
    /**
     * The flow is obtained once at construction. getPopupConfigFlow2 returns this same instance on
     * every call.
     */
    private val popupConfigFlow: Flow<PopupConfig> = appConfigRepository.getPopupConfig()
    private val bookListState2 = MutableLiveData<HomeAllBookListUiState?>(null)
    val booleanEvent2: LiveData<ConsumableHolder<Boolean>?> = MutableLiveData(null)
    private val bookCoverEnabled: LiveData<Boolean> = MutableLiveData(false)
    private val loading: LiveData<Boolean> = MutableLiveData(false)
    val refreshing2: LiveData<Boolean> = MutableLiveData(false)

    private val bookTabVisible: LiveData<Boolean> = MutableLiveData(false)
    private val bookInfoButtonEnabled = MutableLiveData(false)
    private val coverButtonEnabled = MutableLiveData(false)

    private val uiStateFlow = MutableStateFlow(SearchPromptUpdateState())


    //书籍相关Event
    val openReaderEvent2: LiveData<ConsumableHolder<ContentUiState?>?> = MutableLiveData(null)
    private val bookInfoEvent = MutableLiveData<ConsumableHolder<SensitiveCheckState?>?>(null)
    /**
     * Read-only view of bookInfoEvent. Only bookInfoEvent is written.
     */
    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState?>?> = bookInfoEvent
    val toastEvent2: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState?>?> = MutableLiveData(null)

    private val bookActionState = MutableLiveData<ConsumableHolder<GenerateShareState?>?>(null)
    private val bookInfoOpenEvent = MutableLiveData<ConsumableHolder<ShowBookInfoEditDialogUiState?>?>(null)
    private val coverNavEvent = MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget?>?>(null)
    private val isEditMode = MutableStateFlow(false)
    /**
     * Ids of books checked in edit mode. addBookToThisGroup and the book-info button read it.
     */
    private val checkedBookIds = mutableListOf<String>()
    private val checkedGroupIds = mutableListOf<Int>()
    private var selectedGroupId: Int? = null
    private var currentJob: Job? = null

    private val bannerList: LiveData<List<HomeRecommendBookUiState>?> = MutableLiveData(null)

    private val bannerItems = MutableLiveData<List<HomeCategoryUiState?>?>(null)
    val bannerItems2: LiveData<List<HomeCategoryUiState?>?> = bannerItems
    private val loadingState: LiveData<Boolean> = MutableLiveData(false)
    private val bookCountState: LiveData<HomeReadingStatsUiState?> = MutableLiveData(null)

    private var isFirstLoad: Boolean = false

    /**
     * Moves the checked books into groupId. With no checked books it only logs, and no dialog,
     * tracking or repository call happens.
     */
    fun addBookToThisGroup(groupId: Int?) {
        if (checkedBookIds.isEmpty()) {
            Logger.debug(logTag(), "addBookToThisGroup:not select books id=$checkedBookIds!")
            return
        }
        showDialog(DialogAction.Show(false))
        // Without a selected group the old name is empty. A group id with no match also yields an
        // empty name.
        val oldGroupName = if (hasSelectedGroup()) {
            findGroupById(selectedGroupId!!)?.name.orEmpty()

        } else {
            ""
        }

        var newTargetGroupName = ""
        if (groupId != null) {
            newTargetGroupName = findGroupById(groupId)?.name.orEmpty()
        }
        // Moves made inside a selected group go to CollectionTracker. All others go to
        // BookImportAnalytics.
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

        viewModelScope.launch {
            val result =
                bookRepository.moveBooksToGroup(checkedBookIds, groupId)
            // The dialog is dismissed before the result is inspected, so success, failure and any
            // other result all close it.
            dismissDialog()
            when (result) {
                is Result.Success -> {
                    // Success posts a one-shot SelectGroupState(false) before the book list is
                    // reloaded.
                    reaeventloading.value = ConsumableHolder(
                        SelectGroupState(
                            false,
                        )
                    )
                    reloadBooks()
                }

                is Result.Failed -> {
                    // A failure with a null errorMsg falls back to the network error string. Any
                    // other Result kind always shows that string.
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
        return bookCoverEnabled
    }

    fun getAddBookEnabled(): LiveData<Boolean> {
        return loading
    }

    fun onClickBookInfoBtn() {
        Logger.debug(logTag(), "onClickBookInfoBtn")
        if (bookInfoButtonEnabled.value != true) return

        // BookInfoBtn 只处理单本 book
        if (checkedBookIds.size != 1 || checkedGroupIds.isNotEmpty()) {
            Logger.warn(logTag(), "onClickBookInfoBtn: selected item is not a single book")
            return
        }

        // The book is looked up in the currently loaded list. If the list is not loaded or the id
        // is absent, it logs and stops.
        val bookId = checkedBookIds.first()
        val matchedBook = bookListState2.value?.list?.firstOrNull { it.bookId == bookId }
        if (matchedBook == null) {
            Logger.error(logTag(), "onClickBookInfoBtn: matchedBook is null bookId:$bookId")
            return
        }

        // Title and author are resolved against the context into plain strings before they go into
        // the dialog state.
        bookInfoOpenEvent.value = ConsumableHolder(
            ShowBookInfoEditDialogUiState(
                bookId,
                matchedBook.title.resolve(context).toString(),
                matchedBook.author.resolve(context).toString(),
                formatCreatedAt(matchedBook.createdAtMillis)
            )
        )
    }


    private var pendingReload = false

    fun badgeCheckIn(){

        viewModelScope.launch {
            userRepository.badgeCheckIn()
        }
    }
    fun getPopupConfigFlow2(): Flow<PopupConfig> = popupConfigFlow


    /**
     * New title and author are trimmed before renaming. The old title is passed as given.
     */
    fun onClickBookInfoSave(
        bookId: String,
        oldBookTitle: String,
        newBookTitle: String,
        newAuthor: String
    ) {
        Logger.debug(
            logTag(),
            "onClickBookInfoSave: bookId=${bookId}, newBookTitle=$newBookTitle, newAuthor=$newAuthor"
        )
        renameBook(
            bookId,
            oldBookTitle,
            newBookTitle.trim(),
            newAuthor.trim()
        )
    }


    /**
     * A null item is ignored and nothing is tracked.
     */
    fun trackBookSelected(data: HomeBannerItemUiState?) {
        if (data != null) {
            EventBus.get(BookImportAnalytics::class.java).trackBannerClick(data)
        }
    }


    fun getBookCountState(): LiveData<HomeReadingStatsUiState?> {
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

    fun getCategoryList(): LiveData<List<HomeRecommendBookUiState>?> {
        return bannerList
    }

    /**
     * A null category opens the route with null and is tracked as an empty name. openAllCategories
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

    /**
     * Acts only while the cover button is enabled, and always uses the first book of
     * getOrderedBooks().
     */
    fun onClickCoverBtn() {
        Logger.debug(logTag(), "onClickCoverBtn")
        if (coverButtonEnabled.value != true) return

        val selectedBook: Book? =
            getOrderedBooks().firstOrNull()
        if (selectedBook == null) {
            Logger.warn(logTag(), "onClickCoverBtn: selected book is null")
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

    /**
     * Runs at most once per ViewModel instance. The flag is set before the coroutine starts, so a
     * second call returns even while the first check is still running.
     */
    fun checkReviewRatingDialogOnHomeVisible() {
        // The check is started at most once
        if (isFirstLoad) {
            return
        }
        isFirstLoad = true
        viewModelScope.launch {
            try {
                val hasShown = ReaderPreference.hasReviewRatingPromptShown()
                val hasPending = ReaderPreference.isReviewRatingPromptPending()
                // Already shown: any leftover pending flag is cleared and nothing is emitted.
                // Pending but not shown: the prompt is marked shown, the pending flag is cleared
                // and a one-shot event is posted. Neither: nothing happens.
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
                // The finally block resets pendingReload even if a preference call throws.
                pendingReload = false
            }
        }
    }

    fun getHomeUiState(): LiveData<HomeSearchBarUiState?> {
        return searchBarUiState
    }

    /**
     * Tracks the click, then resets the group selection to null.
     */
    fun onClickManageBooks() {
        EventBus.get(BookImportAnalytics::class.java).trackManageClick()
        selectGroupIndex(null)
    }


}
