package com.solviria.app.page.home

import android.content.Context
import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.group.LibraryGroupInfo
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.app.extensions.launchWithUserCheck
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.home.uistate.HomeAllBookGroupUiState
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.page.uistate.SelectGroupState
import app.uistate.CompareItemModel
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeCategoryUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.UiStateBase
import app.analytics.collection.CollectionTracker
import jf.BookImportAnalytics
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import util.holder.ConsumableHolder
import logging.Logger
import eventbus.EventBus
import vk.SensitiveCheckState

class HomeViewModel : BaseViewModel {

    val context: Context

    private lateinit var currentBookId2: String

    private val userRepository: IUserRepository

    private val bookRepository: IBookRepository

    private val readerModuleAccessor: ReaderModuleAccessor2

    private val appConfigRepository: AppConfigRepository

    /** 列表 */
    private val bookListState2: MutableLiveData<HomeAllBookListUiState>

    /** 书单列表 */
    private val allBookItems: MutableLiveData<List<CompareItemModel>>

    /** 移动到分组选择列表 */
    private val groupList: LiveData<List<LibraryGroupInfo>>

    val tabBarCurrent: LiveData<Boolean>

    val nightMode: LiveData<Boolean>

    val showHomeTab: LiveData<Boolean>

    private val selectMode: MutableLiveData<Boolean>

    val loginRequired: LiveData<Boolean>

    val hasAddButton: LiveData<Boolean>

    val bookDetail: LiveData<ConsumableHolder<UiStateBase>>

    private val openReaderEvent: LiveData<ConsumableHolder<ContentUiState>>

    private val bookInfoNavEvent: LiveData<ConsumableHolder<SensitiveCheckState>>

    private val coverNavEvent: MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>

    val toastEvent: LiveData<ConsumableHolder<Unit>>

    val isEditMode: MutableStateFlow<Boolean>

    private val checkedBookIds: List<String> = mutableListOf()

    private val homeActions: List<HomeAction>

    private val tag: String

    private val recommendBooks: MutableLiveData<List<HomeRecommendBookUiState>>

    private val recommendBookList: LiveData<List<HomeRecommendBookUiState>>

    private val categoryList: LiveData<List<HomeCategoryUiState>>

    val showEditActions: LiveData<Boolean>

    private val homeTabBarVisible: LiveData<Boolean>

    private val mutableImportEvent: MutableLiveData<ConsumableHolder<SelectGroupState>>

    val confirmEventLive: LiveData<ConsumableHolder<Boolean>>

    private var editMode = false

    private var coverUri: Uri? = null

    /** 当前所在分组 ID：
     * - `null`：在"全部图书"中
     * - `Int`：在指定分组中
     */
    var selectedGroupId: Int? = null

    var pendingGroupId: Int? = null

    fun setEditMode(editMode: Boolean) {
        this.editMode = editMode
    }

    fun setNavigateBookId(bookId: String) {
        Logger.d(logTag, "setNavigateBookId: bookId=$bookId")
        // This must be set before currentBookId2 is read, because reading an unset lateinit
        // property throws.
        currentBookId2 = bookId
    }

    /** 设置导入 Uri */
    fun setImportUrl(uri: Uri) {
        Logger.d(logTag, "setImportUrl: entry!")
        coverUri = uri
    }

    fun removeBooksInGroup() {
        if (selectedGroupId == null) {
            Logger.d(logTag, "removeBooksInGroup:not in group! groupId=$selectedGroupId!")
            return
        }
        // Passing null as the target group is done only while inside a group; in "all books" there
        // is nothing to remove from, so the call returns early.
        addBookToThisGroup(null)
    }

    fun hasSelectedGroup(): Boolean = selectedGroupId != null

    /** 编辑模式下切换单本书的选中状态 */
    fun onBookCheckedChanged(bookId: String, isChecked: Boolean) {
        // Checking is ignored outside edit mode; a book id missing from the current list also
        // returns silently.
        if (!isEditMode.value) {
            return
        }
        val bookState = bookListState2.value?.bookList?.firstOrNull { it.bookId == bookId } ?: return
        // A book that is not checkable, or already in the requested state, is left untouched, so a
        // repeated callback does not trigger another refresh.
        if (!bookState.checkable || bookState.isChecked == isChecked) {
            return
        }
        updateBookChecked(bookState, isChecked)
        // Refresh only after the checked flag changes, so all derived UI states see the same
        // selection.
        refreshAllUiStates()
    }

    /** 编辑模式下切换分组的选中状态 */
    fun onGroupCheckedChanged(groupId: Int, isChecked: Boolean) {
        if (!isEditMode.value) {
            return
        }
        // Groups are found only among the group entries of the combined item list; an unknown
        // group id is ignored.
        val groupState = allBookItems.value
            ?.filterIsInstance<HomeAllBookGroupUiState>()
            ?.firstOrNull { it.groupInfo.groupId == groupId } ?: return
        // Same rule as for single books: only a checkable group whose state actually changes is
        // updated and refreshed.
        if (groupState.checkable && groupState.isChecked != isChecked) {
            setGroupChecked(groupState, isChecked)
            refreshAllUiStates()
        }
    }

    /** 收集推荐信息列表与书籍分类列表 */
    fun initRecommendDataFlow() {
        // Each call starts new collectors in viewModelScope, so calling this twice collects twice;
        // the collectors stop when the scope is cancelled.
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
            // collectLatest cancels handling of the previous night-mode value when a new one
            // arrives.
            appConfigRepository.getNightModeChange().collectLatest(NightModeChangeCollector(this@HomeViewModel))
        }
    }

    /** 标记已展示过的首页弹窗配置（key: "userId_popupId"） */
    fun saveShownPopupConfig() {
        viewModelScope.launch {
            val popupId = (serverConfigRepository.getPopupConfigFlow().value as PopupConfig?)?.id
            // If there is no popup config, the id interpolates as "null"; for example, userId 42
            // with popup 7 gives "42_7", and with no popup gives "42_null".
            val uniqueId = "${userRepository.getLoginInfo().userId}_$popupId"
            Logger.d(tag, "saveShownPopupConfig: uniqueId=${uniqueId}")
            appPreference.saveShownPopupConfig(uniqueId, true)
        }
    }

    /** 导入从系统文件选择器选中的文件 */
    fun selectFileFromSystem(uri: Uri) {
        Logger.d(logTag, "selectFileFromSystem: uri=$uri")
        launchWithUserCheck(logTag, "selectFileFromSystem", userRepository, appConfigRepository) {
            // The single picked file is wrapped in a list so it goes through the same import path
            // as multiple files.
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

        // A null select mode counts as off.
        if (selectMode.value != true) {
            return
        }

        if (checkedBookIds.isEmpty()) {
            Logger.w(logTag,"onClickDeleteBooksBtn: no any checked book")
            return
        }

        // 没有任何分组且不在分组内时，先走分组选择回调；否则弹出分组选择面板
        val groups = groupList.value
        // With no groups at all and not inside a group, the add-to-group flow runs first;
        // otherwise the existing group picker is opened.
        if (groups.isNullOrEmpty() && selectedGroupId == null) {
            EventBus.get(BookImportAnalytics::class.java).trackAddGroupClick()
            chooseGroup { count -> showSelectedCount(this, count) }
        } else {
            EventBus.get(CollectionTracker::class.java).clickMove()
            mutableImportEvent.value = ConsumableHolder(
                SelectGroupState(true)
            )
        }
    }
}
