package com.solviria.app.page.home

import analytics.BookImportAnalytics
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import checkstate.SensitiveCheckState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.utils.SortKeyUtil
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.readingstat.IReadingStatRepository
import com.solviria.app.data.repository.recommend.IRecommendRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.page.uistate.ContentUiState
import com.readify.app.cn.R
import dialog.DialogButton
import dialog.DialogParams
import dialog.DialogSection
import dialog.InputFieldState
import dialog.TextValue
import util.holder.ConsumableHolder
import app.uistate.CompareItemModel
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeCategoryUiState
import app.uistate.HomeReadingStatsUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeTitleUiState
import app.uistate.ShelvesSortUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import app.uistate.ShowImportChoiceDialogUiState
import app.uistate.UiStateBase
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.launch
import logging.Logger
import pagestate.PageState
import app.router.RouteHandler
import search.SearchAnalytics
import service.ServiceManager

@Suppress("TooManyFunctions", "LargeClass")
class HomeViewModel(
    private val context: Context,
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val adManager: RouteHandler,
    private val searchBooksRepository: ISearchBooksRepository,
    private val recommendRepository: IRecommendRepository,
    private val readingStatRepository: IReadingStatRepository,
) : BaseViewModel() {
    private var editMode3 = false
    private var allBooks: List<Book> = emptyList()
    private var bookCount = 0
    private var allBooksLoaded = false
    private var isRefreshing = false
    private var isFirstLoad2 = false
    private val mutableBannerState = MutableLiveData<HomeTitleUiState>()
    private val bannerState: LiveData<HomeTitleUiState> = mutableBannerState
    private val bookListState2 =
        MutableLiveData<HomeAllBookListUiState>()
    private val allBookItems =
        MutableLiveData<List<CompareItemModel>>()
    private val mutableBookDetail =
        MutableLiveData<ConsumableHolder<UiStateBase>>()
    private val displayMode = MutableLiveData<HomeAllBookDisplayMode>()
    private val collator = Collator.getInstance(Locale.CHINA)
    private val eventLiveData =
        MutableLiveData<ConsumableHolder<ContentUiState>>()
    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>> = MutableLiveData()
    private val deleteDialog =
        MutableLiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>()
    private val toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> = deleteDialog
    private val checkedBookIds = mutableListOf<String>()
    private val checkedGroupIds = mutableListOf<Int>()
    private val bannerItems = mutableListOf<HomeBanner>()
    private val currentBookId2 = ""
    private val bookItems2 = MutableLiveData<List<HomeRecommendBookUiState>>()
    private val bannerList: LiveData<List<HomeRecommendBookUiState>> = bookItems2
    private val bannerItems2 = MutableLiveData<List<HomeCategoryUiState>>()
    private val bannerItems3: LiveData<List<HomeCategoryUiState>> = bannerItems2
    private val mutableLoadingState = MutableLiveData<Boolean>()
    private val loadingState: LiveData<Boolean> = mutableLoadingState
    private val headerState = MutableLiveData<HomeReadingStatsUiState>()
    private val isEmptyState: LiveData<Boolean> = MutableLiveData()
    private val confirmEventLive: LiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    companion object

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
        // A title is shown only when groups are being deleted. A null list counts as size 0.
        val (mainTitle, subTitle) = if ((needDeleteGroupIds?.size ?: 0) > 0) {
            when {
                // Any directly checked book forces the multi-group wording, whatever the group
                // count.
                originCheckedBookIds.isNotEmpty() -> {
                    R.string.str_library_group_all_multi_group_warning_has_shared to R.string.str_library_group_all_multi_group_warning_has_shared_tip
                }
                (needDeleteBookIds?.size ?: 0) != 0 -> {
                    // A single group with books inside gets the single-group wording.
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
        // remove() drops only the first equal entry. An item not already in the list is simply
        // appended.
        bannerItems.remove(item)
        bannerItems.add(item)
    }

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
        Logger.info(logTag(), "showImportChoiceDialog")
        // Each action is wrapped so the choice dialog delegates to the shared import handlers.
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
        // Analytics runs after the search is started, so a tracking failure cannot block
        // navigation.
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
        // Runs only after the first load has finished loading all books, and not while a previous
        // check is in progress.
        if (isFirstLoad2 && allBooksLoaded && !isRefreshing) {
            viewModelScope.launch {
                val loginInfo = userRepository.loginInfo

                // Returns before isRefreshing is set, so a later call can retry once login is
                // known.
                if (loginInfo.loginType == LoginType.UNDEFINED || loginInfo.loginType == LoginType.NONE) {
                    return@launch
                }
                // Set before any decision so later calls skip this check.
                isRefreshing = true
                val isGuestUser = loginInfo.isGuestLogin
                // 获取当前书籍列表并检查是否需要空状态
                val books = bookRepository.allDisplayBookListWrapperFlow.value.books
                // Example books do not count, so a shelf holding only them is treated as empty.
                val hasBooks = books.any { !it.isExampleBook }
                // 只检查 AppPreference 中的标记
                val hasCompletedOnBoarding = appPreference.hasCompletedGuestOnboarding()

                // 判断是否满足条件显示空状态
                val shouldShowEmptyState =
                    isGuestUser && !hasBooks && !hasCompletedOnBoarding

                // Any user who is not an eligible guest is sent on through navigateEvent instead
                // of onboarding.
                if (!shouldShowEmptyState) {
                    navigateEvent.value = ConsumableHolder(Unit)
                } else {
                    // 检查是否已有待补录的 source
                    val hasPending = appPreference.hasPendingGuestOnboardingSource()
                    if (!hasPending) {
                        appPreference.savePendingGuestOnboardingSource()
                    }
                    val target = if (hasPending) {
                        GuestOnboardingStartTarget.SOURCE
                    } else {
                        GuestOnboardingStartTarget.GUIDE
                    }
                    bookSheet.value = ConsumableHolder(target)
                }
            }
        }
    }

    private fun showRenameGroupDialog(groupId: Int) {
        Logger.debug(logTag(), "showRenameGroupDialog:entry! id=$groupId")
        // With no group for this id, no dialog is shown.
        val matchedBook = findGroupById(groupId)
        if (matchedBook == null) {
            Logger.warn(logTag(), "showRenameGroupDialog: matchedBook is null groupId:$groupId")
            return
        }
        val initialText = matchedBook.name
        val inputParams = InputFieldState()
        val suggest = MutableLiveData<String>()
        val createGroupInputDialogParams = DialogParams.InputDialog(
            section = DialogSection.create().copy(title = TextValue.Res(R.string.str_rename)),
            initialContent = TextValue.Text(initialText),
            contentHint = TextValue.Res(R.string.str_library_group_entry_name_hint),
            inputParams = inputParams,
            positiveButton = DialogButton.primary().copy(
                text = TextValue.Res(R.string.str_save),
                actionOnClick = {
                    val inputText = inputParams.text.trim()
                    Logger.debug(logTag(), "showRenameGroupDialog click confirm: inputText=$inputText")
                    if (inputText.isEmpty()) {
                        // Blank or whitespace-only input ends the click without renaming or
                        // tracking.
                        return@copy
                    }
                    ServiceManager
                        .get(BookImportAnalytics::class.java)
                        .trackRenameGroup(initialText, inputText)
                    updatePageState(PageState.Loading(false))
                    viewModelScope.launch {
                        // The name is trimmed and capped at 50 characters by the dialog. suggest
                        // is updated only after the rename call returns.
                        bookRepository.libraryGroupRepository.renameGroup(groupId, inputText)
                        suggest.value = inputText
                    }
                },
            ),
            negativeButton = DialogButton.secondary().copy(
                text = TextValue.Res(R.string.str_cancel),
                actionOnClick = {
                    Logger.debug(logTag(), "showRenameGroupDialog click cancel")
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
        Logger.debug(logTag(), "clickSearchBarAction")
        ServiceManager
            .get(SearchAnalytics::class.java)
            .trackSearchBarClick()
        AnalyticsUtil.track("rdify_ainvest_readifyHome_searchArea_searchInput")
        handleClickSearchForBooksOnline()
    }

    private fun getOrderedBooks(): List<Book> {
        // associateBy keeps the last book for a repeated bookId.
        val allDisplayedBooks =
            bookRepository.allDisplayBookListWrapperFlow.value.books.associateBy { it.bookId }
        // The result follows the order in which ids were checked, not the display order. Ids no
        // longer displayed are dropped, and a repeated id yields the book twice.
        return checkedBookIds
            .mapNotNull { allDisplayedBooks[it] }
    }

    /**
     * Arguments are swapped so larger values sort first. Java's total ordering applies, so NaN
     * ranks above every number and lands at the front, and 0.0 sorts before -0.0.
     */
    private fun compareDoubles(left: Double, right: Double): Int {
        return right.compareTo(left)
    }

    private fun getOrderedGroups(): List<LibraryGroupInfo> {
        val allDisplayedGroups =
            bookRepository.libraryGroupRepository.allDisplayGroupListWrapperFlow.value.data.associateBy { it.groupId }
        // Same as getOrderedBooks: selection order is kept and ids with no displayed group are
        // skipped.
        return checkedGroupIds
            .mapNotNull { allDisplayedGroups[it] }
    }

    private fun onCreateGroupConfirm(
        inputParams: InputFieldState,
        suggest: MutableLiveData<String>,
        copyChecked: (LibraryGroupInfo) -> Unit,
    ) {
        val inputText = inputParams.text.trim()
        Logger.debug(logTag(), "onClickCreateGroupMenuInner click confirm: inputText=$inputText")
        // A blank name creates nothing and sends no analytics.
        if (inputText.isEmpty()) return
        ServiceManager
            .get(BookImportAnalytics::class.java)
            .trackCreateGroup(inputText)
        // Loading is shown before the coroutine starts, covering the whole create call.
        updatePageState(PageState.Loading(false))
        viewModelScope.launch {
            val createdGroup = bookRepository.libraryGroupRepository.createGroup(inputText)
            // On failure the typed name is pushed back through suggest, and copyChecked is not
            // called.
            if (createdGroup == null) {
                suggest.value = inputText
                return@launch
            }
            // Checked items are handed to the new group only after it exists.
            copyChecked(createdGroup)
        }
    }

    /**
     * Arguments are swapped so larger values sort first. For example, compareLongs(1, 5) is
     * positive, so 5 is placed before 1.
     */
    private fun compareLongs(left: Long, right: Long): Int {
        return right.compareTo(left)
    }

    private fun onRenameDialogCancel() {
        Logger.debug(logTag(), "showRenameDialog click cancel")
    }

    // 先按排序键比较，再用 Collator，最后忽略大小写比较
    private fun compareNames(left: String, right: String): Int {
        // Both names are trimmed first, so leading or trailing spaces never affect the order.
        val trimmedLeft = left.trim()
        val trimmedRight = right.trim()
        // Each tier is consulted only when the previous one ties. A case-insensitive tie on the
        // sort key falls through to the Collator, and then to a plain case-insensitive compare.
        val keyResult = SortKeyUtil.toSortKey(trimmedLeft)
            .compareTo(SortKeyUtil.toSortKey(trimmedRight), ignoreCase = true)
        if (keyResult != 0) {
            return keyResult
        }
        // The Collator was created with Locale.CHINA, so its ordering follows that locale's rules
        // rather than raw char codes.
        val collatorResult = collator.compare(trimmedLeft, trimmedRight)
        if (collatorResult != 0) {
            return collatorResult
        }
        return trimmedLeft.compareTo(trimmedRight, ignoreCase = true)
    }

    private fun compareNamesDescending(left: String, right: String): Int {
        // Descending order reuses the same three-tier logic by swapping the operands.
        return compareNames(right, left)
    }

    private fun onSortItemClick(type: ShelvesSortType, onSortItemClick: (() -> Unit)?, it: ShelvesSortUiState) {
        // The sort is applied before the caller's callback runs, so the callback sees the new
        // order.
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
}
