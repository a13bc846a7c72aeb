package com.solviria.app.page.home

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.cbas.home.CbasUserType
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.data.router.RouteSource
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.page.uistate.MenuPopupState
import com.solviria.app.reader.page.uistate.ReaderOpenState
import app.uistate.HomeLifecycleState
import app.uistate.HomeUiState
import app.uistate.ShelvesSortMenuItem
import app.uistate.ShowBookInfoEditDialogUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import app.analytics.collection.CollectionTracker
import app.router.RouteHandler
import app.router.RouteRequest
import jf.HomeEventTracker
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import lf.BaseEventTracker
import util.holder.ConsumableHolder
import logging.Logger
import dialog.DialogButton
import qg.DialogRequest
import qg.DialogTitle
import qg.InputFieldState
import dialog.TextValue
import eventbus.EventBus
import vk.GenerateShareState

class HomeViewModel constructor(
    private val userRepository: IUserRepository,
    private val serverConfigRepository: IServerConfigRepository,
    private val bookRepository: IBookRepository,
    private val adManager: RouteHandler,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel(), DefaultLifecycleObserver {

    companion object {
        private const val UPDATE_SEARCH_PROMPT_DELAY = 5000L
    }

    // 添加一个 Job 引用来管理协程
    private var updateJob: Job? = null

    private var moreMenuGroupId: Int? = null

    // Supplies the timestamp stored on books when they get pinned
    private val currentTimeProvider: () -> Long

    private val _homeUiState: MutableLiveData<HomeUiState>
    val homeUiState: LiveData<HomeUiState>

    val bottomBarVisible: LiveData<Boolean>

    val editModeChangedEvent: LiveData<ConsumableHolder<Boolean>>

    private val _pinButtonEnabled: MutableLiveData<Boolean>
    private val _pinStatus: MutableLiveData<Boolean>
    private val _deleteButtonEnabled: MutableLiveData<Boolean>

    val moveButtonEnabled: LiveData<Boolean>

    private val shelvesSortType: MutableStateFlow<ShelvesSortType>
    private val mStateFlow: MutableStateFlow<HomeLifecycleState>

    val openReaderEvent: LiveData<ConsumableHolder<ReaderOpenState>>

    val precheckDeleteBookEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>

    val shareStateEvent: LiveData<ConsumableHolder<GenerateShareState>>

    val bookInfoEditEvent: LiveData<ConsumableHolder<ShowBookInfoEditDialogUiState>>

    /**
     * 空状态事件
     */
    val emptyEvent: LiveData<ConsumableHolder<Unit>>

    private val _guestOnboardingStartEvent: MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>
    val guestOnboardingStartEvent: LiveData<ConsumableHolder<GuestOnboardingStartTarget>>

    private val _refreshEvent: MutableLiveData<ConsumableHolder<Unit>>

    private val checkedBookList: List<String>
    private val checkedGroupList: List<Int>

    private val defaultSearchPrompt: String

    val searchPromptVisible: LiveData<Boolean>
    val searchEnabled: LiveData<Boolean>

    private val _menuPopupEvent: MutableLiveData<ConsumableHolder<MenuPopupState>>
    val menuPopupEvent: LiveData<ConsumableHolder<MenuPopupState>>

    private var isFirstLoad = false

    fun onClickCreateGroupMenuInner(callback: (Int) -> Unit) {
        Logger.d(TAG, "onClickCreateGroupMenuInner")
        val inputState = InputFieldState()
        val errorData = MutableLiveData<TextValue>()
        val title = DialogTitle.standard().copy(TextValue.Res(R.string.str_library_new_group_title))
        val content = TextValue.Text("")
        val hint = TextValue.Res(R.string.str_library_group_entry_name_hint)
        val saveButton = DialogButton.positive().copy(
            text = TextValue.Res(R.string.str_save),
            onClick = { onCreateGroupSaveClick(inputState, errorData, callback) }
        )
        val cancelButton = DialogButton.negative().copy(
            text = TextValue.Res(R.string.str_cancel),
            onClick = { onCreateGroupCancelClick() }
        )
        // The dialog cannot be dismissed by tapping outside; only Save or Cancel close it. Names
        // are capped at 50 characters.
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
        val currentSortType = shelvesSortType.value
        // One item per sort type, in enum order, with only the current sort type marked.
        return ShelvesSortType.entries.map { type ->
            ShelvesSortMenuItem(type.name, TextValue.Res(type.titleRes), type == currentSortType) {
                onSortTypeSelected(type, afterClickAction, it)
            }
        }
    }

    fun onClickCreateGroupMenu() {
        // Group creation is reported to a different tracker depending on whether the library is in
        // edit mode.
        if (isLibraryEditMode()) {
            EventBus.get(CollectionTracker::class.java).trackCreateGroupClick()
        } else {
            EventBus.get(HomeEventTracker::class.java).trackCreateGroupClick()
        }
        // Closes the popup menu before the create-group dialog opens.
        _menuPopupEvent.value = ConsumableHolder(MenuPopupState(false))
        onClickCreateGroupMenuInner { onGroupCreatedFromMenu(it) }
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        // isStart mirrors the resumed state: false on pause, true again at the end of onResume.
        mStateFlow.value = mStateFlow.value.copy(isStart = false)
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        Logger.d(TAG, "HomeViewModel: onResume")
        // isFirstLoad is reset to false at the end of every resume, so this block runs on each
        // resume. It logs analytics, refreshes the display list and reloads the main shelves.
        if (!isFirstLoad) {
            // 获取用户类型
            val userType = if (userRepository.getLoginInfo().isMemberLogin) CbasUserType.FREE.value
            else CbasUserType.GUEST.value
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

    override fun onStop(owner: LifecycleOwner) {
        // Leaving the screen always exits shelves edit mode, so a selection does not carry over to
        // the next visit.
        onShelvesExitEdit()
    }

    fun onClickDeleteBooksBtn() {
        Logger.d(TAG, "onClickDeleteBooksBtn")
        // Taps while the delete button is disabled or unset are ignored.
        if (_deleteButtonEnabled.value != true) {
            return
        }
        precheckDeleteBooks(checkedBookList, checkedGroupList)
        // The event counts only the checked books; checked groups are not included.
        EventBus.get(CollectionTracker::class.java).trackDeleteBooks(checkedBookList.size)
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
        Logger.i(TAG, "onClickImportBooksBtn")
        EventBus.get(HomeEventTracker::class.java).trackImportBooksClick()
        AnalyticsUtil.logEvent("rdify_ainvest_readifyHome_bookList_importBtn")
        showImportBooksMenu()
    }

    fun onClickMoreDeleteMenu() {
        Logger.d(TAG, "onClickMoreDeleteMenu")
        val groupIds = ArrayList<Int>()
        // With no group set from the more menu, the precheck receives two empty lists.
        moreMenuGroupId?.let { groupIds.add(it) }
        precheckDeleteBooks(ArrayList(), groupIds)
    }

    fun onClickMoreEditGroupMenu() {
        moreMenuGroupId?.let { editGroup(it) }
    }

    fun onClickPinBtn() {
        // Taps while the pin button is disabled or unset are ignored, as is an empty selection.
        if (_pinButtonEnabled.value != true) {
            return
        }
        val books = getSelectedBooks()
        val groups = getSelectedGroups()
        if (books.isEmpty() && groups.isEmpty()) {
            return
        }
        // The button toggles from the current pin status: if it is false or unset the selection
        // gets pinned, otherwise it gets unpinned.
        val isPinned = _pinStatus.value == true
        val pin = !isPinned
        // Pinning stamps every changed book with one shared time from currentTimeProvider.
        // Unpinning writes 0L as the pinned time.
        val pinTime = if (!isPinned) currentTimeProvider() else 0L
        // Only entries whose pin state actually changes are updated
        val groupsToUpdate = groups.filter { it.pinned != pin }
        val booksToUpdate = books.filter { it.pinned != pin }
            .map { it.copy(pinned = pin, pinnedTime = pinTime) }
        AnalyticsUtil.logEvent(
            if (!isPinned) "rdify_ainvest_readifyHome_libraryToolbar_librarypin"
            else "rdify_ainvest_readifyHome_libraryToolbar_libraryunpin"
        )
        showLoading()
        viewModelScope.launch {
            updatePinState(groupsToUpdate, pin, pinTime, booksToUpdate)
        }
    }

    fun onClickHomePopupLink(link: String) {
        val activity = ActivityRegistry.getTopActivity()
        // With no activity on top, the link is dropped.
        if (activity != null) {
            adManager.handle(activity, RouteRequest(link, RouteSource.HOME_POPUP))
        }
    }

    fun startAutoUpdateSearchPrompt() {
        // A second start call while the loop is running would launch a duplicate rotation, so it
        // returns here.
        if (updateJob?.isActive == true) {
            return // 已启动，避免重复启动
        }

        Logger.d(TAG, "startAutoUpdateSearchPrompt")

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
                // If the repository returns no prompt, the default prompt is shown for this round.
                val newPrompt = if (randomExamplePrompts.isNotEmpty()) randomExamplePrompts[0].text
                else defaultSearchPrompt // 默认提示词
                setSearchPrompt(newPrompt)
                // One new prompt every 5000 ms while the loop is active.
                delay(UPDATE_SEARCH_PROMPT_DELAY)
            }
        }
    }

    fun onClickRecommendBook(recommendBookInfo: RecommendBookInfo) {
        launchActivity(RecommendBookDetailActivity.newIntent(recommendBookInfo))
        // A null title is tracked as an empty string.
        EventBus.get(BaseEventTracker::class.java).trackRecommendBookClick(recommendBookInfo.title ?: "")
    }

    fun stopAutoUpdateSearchPrompt() {
        // Read before cancelling, so the log line appears only when a running job was really
        // stopped.
        val isWorking = updateJob?.isActive == true
        // 取消协程
        updateJob?.cancel()
        // Cleared so the next start call launches a new loop instead of returning early.
        updateJob = null
        if (isWorking) {
            Logger.d(TAG, "stopAutoUpdateSearchPrompt")
        }
    }
}
