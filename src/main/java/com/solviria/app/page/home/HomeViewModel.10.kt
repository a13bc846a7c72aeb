package com.solviria.app.page.home

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.uistate.HomeAllBookListUiState
import app.uistate.HomeBannerItemUiState
import app.uistate.HomeCategoryUiState
import app.uistate.HomeRecommendBookUiState
import app.uistate.HomeSearchBarUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.updateValue
import com.solviria.app.core.utils.FileMetadata
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.config.AppConfigRepository
import com.solviria.app.data.repository.serverconfig.IServerConfigRepository
import com.solviria.app.page.home.uistate.HomeAllBookUiState
import com.solviria.app.page.home.uistate.ShelvesSortType
import com.solviria.app.reader.page.uistate.ContentUiState
import event.SingleEvent
import kotlinx.coroutines.launch
import logging.Logger
import sensitive.SensitiveCheckState
import util.holder.ConsumableHolder

class HomeViewModel : BaseViewModel() {

    private lateinit var serverConfigRepository: IServerConfigRepository
    private lateinit var bookRepository: IBookRepository
    private lateinit var appConfigRepository: AppConfigRepository

    // 是否初始化过数据
    private var isPageInitialized = false

    /**
     * [恢复编辑模式]
     */
    private var editMode3: Boolean = false

    /**
     * [恢复分组模式]
     */
    private var selectedGroupId: Int? = null // 当前选中的分组ID

    private var isFirstLoad2 = false

    fun handleSelectFile(urlList: List<Uri>?) {
        Logger.logEvent(logTag, "handleSelectFile")
        // A null or empty selection returns before the import state is started, so nothing needs
        // stopping.
        if (urlList.isNullOrEmpty()) return
        viewModelScope.launch {

            val validUriWithMetadata = mutableListOf<Pair<Uri, FileMetadata>>()
            var unsupportedCount = 0
            var alreadyImportedCount = 0

            // The import state starts before scanning. It is only stopped in this method when no
            // file is left to import; otherwise importBooks runs without a stop here.
            startImportBook()

            urlList.forEach { uri ->
                val fileMetadata = bookRepository.getUriMetadata(uri)
                val isSupportedFileType = bookRepository.checkSupportedFileType(fileMetadata)
                Logger.log(logTag, "handleSelectFile: uri=$uri, isSupportedFileType=$isSupportedFileType")
                // Unsupported files are skipped before the fingerprint lookup, so each file lands
                // in exactly one count: unsupported, already imported, or valid.
                if (!isSupportedFileType) {
                    unsupportedCount++
                    return@forEach
                }
                val existsBookBeenImported = bookRepository.existsBookBeenImported(fileMetadata.fingerprint)
                if (existsBookBeenImported) {
                    alreadyImportedCount++
                } else {
                    validUriWithMetadata.add(uri to fileMetadata)
                }
            }
            Logger.log(logTag, "handleSelectFile: unsupportedCount=$unsupportedCount, alreadyImportedCount=$alreadyImportedCount, validUriWithMetadata.size=${validUriWithMetadata.size}")
            // True when no file is left to import. The name is reused below for the real parameter
            // list.
            val pendingUserImportParams = validUriWithMetadata.isEmpty()
            // When both skip reasons occur, one combined toast shows only the already-imported
            // count. For example, 2 unsupported, 1 existing and 3 valid give that toast with 1,
            // and the 3 valid files are still imported.
            if (unsupportedCount > 0 && alreadyImportedCount > 0) {
                // When every file is valid, none of these branches runs and no toast is shown.
                showToast(getAppContext().resources.getString(R.string.str_unsupported_file_type_and_already_imported, alreadyImportedCount))
            } else if (unsupportedCount > 0) {
                if (!pendingUserImportParams) {
                    showToast(R.string.str_import_warning_some_not_support)
                } else {
                    showToast(R.string.str_import_warning_all_not_support)
                }
            } else if (alreadyImportedCount > 0) {
                if (!pendingUserImportParams) {
                    showToast(getAppContext().resources.getString(R.string.str_import_warning_some_existed_already, alreadyImportedCount))
                } else {
                    showToast(R.string.str_import_warning_all_existed)
                }
            }

            if (!pendingUserImportParams) {
                // This shadows the Boolean above inside this branch only.
                val pendingUserImportParams =
                    validUriWithMetadata.map { (uri, fileMetadata) ->
                        IBookRepository.ImportBookParams.createUserImportParams(context, uri, fileMetadata)
                    }
                bookRepository.importBooks(context, pendingUserImportParams, false)
            } else {
                stopImportBook()
            }
        }
    }

    /**
     * This only logs the rating.
     */
    fun onReviewRatingSelected(rating: Float) {
        Logger.log(logTag, "onReviewRatingSelected: rating=$rating")
    }

    private lateinit var bookListState: LiveData<HomeAllBookListUiState>

    private lateinit var bannerLiveData: MutableLiveData<HomeSearchBarUiState>

    private lateinit var searchBarState: LiveData<HomeSearchBarUiState>

    private lateinit var allBooksLiveData: MutableLiveData<List<HomeBannerItemUiState>>

    private lateinit var allBooks: LiveData<List<HomeBannerItemUiState>>

    /** 我的书籍列表 */
    fun getBookShelves(): LiveData<List<HomeBannerItemUiState>> = allBooks

    // 我的书籍分组列表
    private var bookGroupMap: Map<Int, List<HomeAllBookUiState>>? = null

    private lateinit var bannerItems: List<HomeBanner>

    private lateinit var bannerList: LiveData<List<HomeRecommendBookUiState>>

    private lateinit var bannerItems2: MutableLiveData<List<HomeCategoryUiState>>

    private lateinit var category: LiveData<List<HomeCategoryUiState>>

    abstract class HomeBanner(
        val type: String,
        val item: HomeRecommendBookUiState
    )

    private lateinit var flagThree: LiveData<Boolean>

    fun getLoadingState(): LiveData<Boolean> {
        return flagThree
    }

    // 通知UI显示打开书本事件
    private lateinit var openReaderEvent: LiveData<ConsumableHolder<ContentUiState>>

    private lateinit var bookInfoEvent: MutableLiveData<ConsumableHolder<SensitiveCheckState>>

    private lateinit var toastEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>>

    private lateinit var currentBookId2: String

    fun getCategorizedBooks(): Map<Int, List<HomeAllBookUiState>>? = bookGroupMap

    private lateinit var coverNavEvent: MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>

    private lateinit var ttsControlBarViewModel: TtsControlBarViewModel

    private val errorMessageEvent = SingleEvent<String>()

    private lateinit var loadingState: LiveData<Boolean>

    /**
     * 彻底刷新
     */
    fun refreshFromNet() {
        // The three requests run in parallel. Each clears the refreshing flag when it finishes, so
        // the indicator clears after the first one completes, not the last.
        viewModelScope.launch {
            recommendRepository.requestRecommendBookList(true)
            refreshingLiveData.value = false
        }
        viewModelScope.launch {
            recommendRepository.requestBookCategoryList(true)
            refreshingLiveData.value = false
        }
        viewModelScope.launch {
            // For logged-out users this coroutine does nothing, so it never clears the refreshing
            // flag.
            if (LoginType.isLoggedIn(userRepository.getLoginInfo().getLoginType())) {
                awaitS4Result()
                refreshingLiveData.value = false
            }
        }
    }

    /**
     * 首页是否已经初始化
     * 避免重复初始化UI
     */
    fun initPageData(fromHomeActivity: Boolean) {
        Logger.log(logTag, "initPageData id=$this")
        if (isPageInitialized) {
            Logger.log(logTag, "initPageData:init already!")
            return
        }
        // The flag is set synchronously, before any coroutine launches. A repeated call therefore
        // returns early and never adds a second action collector.
        isPageInitialized = true
        // isFirstLoad2 is true only when the page is not opened from the home activity.
        isFirstLoad2 = !fromHomeActivity
        viewModelScope.launch {
            val homeAllBookDisplayMode = appConfigRepository.getHomeAllBookDisplayMode()
            val shelvesSortType = ShelvesSortType.fromValue(appConfigRepository.getShelvesSortType())
            Logger.log(logTag, "initPageData: displayMode=$homeAllBookDisplayMode")
            updateLiveDataValue(displayModeLiveData, homeAllBookDisplayMode)
            sortTypeFlow.value = shelvesSortType
            refreshToolbarState()
        }
        // The TTS bar is only initialized from the home activity, but the collector below forwards
        // actions to it in both cases.
        if (fromHomeActivity) {
            ttsControlBarViewModel.initialize()
        }
        viewModelScope.launch {
            // This collection lasts until viewModelScope is cancelled, which is why the guard
            // above must block repeat calls.
            uiActionDispatcher.getActionFlow().collect { value ->
                Logger.log(logTag, "initPageData: initPageData, action=$value")
                ttsControlBarViewModel.onUiAction(value)
            }
        }
    }
}
