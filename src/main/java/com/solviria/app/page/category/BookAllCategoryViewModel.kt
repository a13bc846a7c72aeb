/*
 * Drives a category-browsing screen by collecting two repository flows: the category flow rebuilds
 * the category list, and the first-page map flow publishes book UI states for the selected
 * category. Each category rebuild prepends an "all" entry, keeps or defaults the selection, and
 * starts a first-page request. Category clicks change the selection, request books, re-mark the
 * list and send a category event. `requestMore` appends later pages, guarded by `requesting` and
 * by `pageInfo`, which is bound to a category id. Apart from `requestMore`, `_bookList` is only
 * written by the flow collector started in `initBookListDataFlow`.
 */
package com.solviria.app.page.category

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.PageInfoWrapper
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.repository.recommend.IRecommendRepository
import com.solviria.app.page.category.recommend.RecommendBookDetailActivity
import app.uistate.HomeRecommendBookUiState
import event.AppEvents
import kotlinx.coroutines.launch
import logging.Logger
import eventbus.EventBus

class BookAllCategoryViewModel(
    private val appContext: Context,
    private val recommendRepository: IRecommendRepository
) : BaseViewModel() {

    // 分类
    private val _categoryItems = MutableLiveData<List<BookCategoryInfoUiState>>()
    /**
     * Each UI state carries a callback into `onCategoryClick`; the list is rebuilt on each
     * category emission and replaced with a new list on each selection change.
     */
    val categoryItems: LiveData<List<BookCategoryInfoUiState>> = _categoryItems

    // 书籍
    private val _bookList = MutableLiveData<List<HomeRecommendBookUiState>?>()
    val bookList: LiveData<List<HomeRecommendBookUiState>?> = _bookList


    /**
     * Only ever set to true, once per selection change in `changeSelectCategory`.
     */
    private val _categorySelected = MutableLiveData<Boolean>()

    val categorySelected: LiveData<Boolean> get() = _categorySelected

    /**
     * Null until the category flow emits. The id "0" marks the all-categories entry.
     */
    var selectedCategory: BookCategoryInfo? = null

    /**
     * A null selection maps to "0", the same id the list treats as selected when nothing is
     * chosen. It serves as the key into the first-page map and as the id stored in
     * `pageInfo.data`.
     */
    private val selectedCategoryId get() = selectedCategory?.genreId ?: "0"

    private val _refreshing = MutableLiveData(false)
    val refreshing: LiveData<Boolean> = _refreshing
    /**
     * Starts true so the first `requestMore` call is not rejected.
     */
    private val _hasMore: MutableLiveData<Boolean> = MutableLiveData(true)

    val hasMore: LiveData<Boolean> get() = _hasMore
    /**
     * Blocks overlapping page loads in `requestMore`. It is cleared when a load finishes or when
     * the category changes.
     */
    private var requesting = false
    /**
     * A null input gives an empty list. Each item opens its book's detail page when clicked.
     */
    private fun toBookItems(dataList: List<RecommendBookInfo>?): List<HomeRecommendBookUiState> {
        return dataList?.map { HomeRecommendBookUiState(it) { data -> openBookDetail(data) } }?.toMutableList()
            ?: ArrayList()
    }

    private fun openBookDetail(data: RecommendBookInfo) {
        navigate(RecommendBookDetailActivity.createIntent(data))
        // Sends the title, or an empty string when it is null.
        EventBus.get(AppEvents::class.java).sendTitle(data.title ?:"")
    }

    private fun onCategoryClick(data: BookCategoryInfo) {
        Logger.d("BookAllCategoryViewModel", "click:entry!")

        val id = data.genreId
        val selectedCateId = selectedCategory?.genreId
        // Clicking the already selected category does nothing, so no reload happens.
        if (id == selectedCateId){
            return
        }
        hideRefreshing()
        selectedCategory = data
        requestBookList(data.genreId)
        changeSelectCategory()
    }

    private fun changeSelectCategory() {
        Logger.d("BookAllCategoryViewModel", "changeSelectCategory:entry!")
        // `onCategoryClick` is only wired to items built from `_categoryItems`, so the value is
        // already set by the time this runs.
        val items = _categoryItems.value!!.toMutableList()
        val selectedCate = selectedCategory
        items.forEach {
            // Marks exactly the items whose id matches the selection. With no selection, the "0"
            // entry is marked.
            it.selected = if (selectedCate != null) {
                it.data.genreId == selectedCate.genreId
            } else {
                it.data.genreId == "0"
            }
        }
        _categoryItems.value = items
        _categorySelected.value = true
        var eventCateId =  selectedCate?.genreName
        // The event carries the genre name, except that the "0" entry is reported as "all".
        if (selectedCategory?.genreId == "0"){
            eventCateId = "all"
        }
        EventBus.get(AppEvents::class.java).sendCategory(eventCateId)
    }


    private fun hideRefreshing() {
        _refreshing.value = false
    }

    fun loadCategories() {
        requestCateList()
    }

    fun requestCateList() {
        viewModelScope.launch {
            recommendRepository.requestBookCategoryList()
        }
    }

    fun requestBookList(categoryId: String?) {
        Logger.d("BookAllCategoryViewModel", "requestBookList:categoryId=$categoryId")
        var realCatId: String? = categoryId
        // The all entry's "0" is sent as a null category id. For example, `requestBookList("0")`
        // requests with `null`.
        if (realCatId == "0") {
            realCatId = null;
        }
        viewModelScope.launch {
            val result = recommendRepository.requestBookInCategoryListFirstPage(realCatId, DEFAULT_PAGE_SIZE, false)
            hideRefreshing()
            if (result is Result.Success) {
                val dataList = (result as Result.Success<List<RecommendBookInfo>?>).data
                // `pageInfo` takes the page size to decide `hasMore`, which is then mirrored to
                // the LiveData.
                pageInfo.checkHasMore(dataList!!.size)
                _hasMore.value = pageInfo.hasMore
            } else {
                showToast(appContext.getString(R.string.str_network_error))
            }
        }
    }

    fun requestBookListFromNet() {
        viewModelScope.launch {
            // 第一页
            val cateId = selectedCategory?.genreId
            val result = recommendRepository.requestBookInCategoryListFirstPage(cateId, DEFAULT_PAGE_SIZE, false)
            // Drops the result if the selection changed while the request was pending. Unlike
            // `requestBookList`, the id is passed unconverted.
            if (cateId != selectedCategory?.genreId){
                return@launch;
            }
            hideRefreshing()
            if (result is Result.Success) {
                val dataList = (result as Result.Success<List<RecommendBookInfo>?>).data

                pageInfo.checkHasMore(dataList!!.size)
                _hasMore.value = pageInfo.hasMore
            } else {
                Logger.e(logTag, "requestBookListFromNet:error! msg=$result")
                // After a failure, loading more is left enabled so the user can retry.
                _hasMore.value = true
                showToast(appContext.getString(R.string.str_network_error))
            }
        }
    }


    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Sends a refresh event on every resume.
        EventBus.get(AppEvents::class.java).refresh()
    }

    companion object {
        const val DEFAULT_PAGE_SIZE = 30
    }

    // ==============数据流===============
    fun initBookListDataFlow() {
        viewModelScope.launch {
            recommendRepository.bookCateListWrapperFlow.collect {
                // Emissions without data leave the current list and selection untouched.
                if (it.data == null) {
                    return@collect
                }
                val dataList = it.data.toMutableList()
                // Inserts the all entry at index 0 ahead of the repository's categories.
                dataList.add(0,BookCategoryInfo.buildAllCategoryItem(appContext.getString(R.string.str_category_all)))
                val uiStates = ArrayList<BookCategoryInfoUiState>()
                var defaultSelectedCategory: BookCategoryInfo? = null
                dataList.map {
                    val uiState = BookCategoryInfoUiState(it) { data -> onCategoryClick(data) }
                    Logger.d("BookAllCategoryViewModel", "initBookListDataFlow")
                    // Keeps the previous selection across re-emissions; otherwise it defaults to
                    // "0". If several ids match, the last one becomes `defaultSelectedCategory`.
                    uiState.selected = if (selectedCategory != null) {
                        it.genreId == selectedCategory!!.genreId
                    } else {
                        it.genreId == "0"
                    }
                    if (uiState.selected){
                        defaultSelectedCategory = it
                    }
                    uiStates.add(uiState)
                    uiState
                }
                _categoryItems.value = uiStates
                // The all entry guarantees a non-empty list, so this runs on each non-null
                // emission. The selection becomes the matched item, or null if the old id is gone.
                if (_categoryItems.value?.isNotEmpty() == true) {
                    // 尝试拉取书籍
                    selectedCategory = defaultSelectedCategory
                    requestBookList(selectedCategory?.genreId)
                }
            }
        }
        viewModelScope.launch {
            recommendRepository.firstPageBookListInCategoryWrapperFlow.collect {
                Logger.d("BookAllCategoryViewModel", "firstPageBookListInCategoryWrapperFlow:collect!")
                val cateId = selectedCategoryId;
                // Only the page stored under the current selection's id is shown. A missing key
                // gives an empty list.
                val pageData = it.data[cateId]
                _bookList.value = toBookItems(pageData)
                val pageSize = pageData?.size ?: 0
                if (pageSize > 0) {
                    // Integer division: a page shorter than a full one, for example 20 items / 30 = 0,
                    // is the last and sets hasMore to false, while 30 items / 30 = 1 leaves it unchanged.
                    val pageCount: Int = pageSize / DEFAULT_PAGE_SIZE
                    if (pageCount == 0) {
                        _hasMore.value = false
                    }
                }
            }
        }
    }


    /**
     * Holds the page number, the `hasMore` state and, in `data`, the category id the paging
     * belongs to.
     */
    private val pageInfo = PageInfoWrapper<String>()
    fun requestMore() {
        // The first call binds paging to the current category.
        if (pageInfo.data.isNullOrEmpty()) {
            pageInfo.data = this.selectedCategoryId
        }
        // If the category changed, for example bound to "3" but now "5", paging resets and any
        // pending guard is dropped.
        if (pageInfo.data != selectedCategoryId) {
            requesting = false
            pageInfo.reset()
        }
        if (!pageInfo.hasMore) {
            Logger.e(logTag, "requestMore:no data left!")
            return
        }
        if (requesting) {
            Logger.e(logTag, "requestMore:is requesting!")
            return
        }
        // Page and category are captured before launching, so the result can be matched against
        // the selection afterwards.
        val targetPageNum = pageInfo.pageNum
        val requestCate = selectedCategory?.genreId
        requesting = true
        viewModelScope.launch {
            if (selectedCategory == null){
                requesting = false
                return@launch
            }
            Logger.d(logTag, "requestMore: start request! targetPageNum=$targetPageNum")
            // Asks for the page after `pageInfo.pageNum`. For example, a `pageNum` of 1 requests
            // page 2.
            val result = recommendRepository.requestBookInCategoryList(requestCate, targetPageNum + 1, DEFAULT_PAGE_SIZE)
            hideRefreshing()
            if (result is Result.Success && result.data != null) {
                // A result for a category that is no longer selected is discarded without
                // advancing the page.
                if (requestCate == selectedCategory?.genreId){
                    val dataList = result.data
                    val list = _bookList.value?.toMutableList() ?: ArrayList()
                    list.addAll(toBookItems(dataList))
                    _bookList.value = list
                    pageInfo.addPageNum()
                    pageInfo.checkHasMore(dataList.size)
                    _hasMore.value = pageInfo.hasMore
                }else{
                    Logger.d(logTag, "requestMore:error! cateId not same! requestCate=$requestCate genreId=${selectedCategory?.genreId}")
                }
            } else {
                // On failure, `hasMore` stays true so a later scroll retries the same page.
                _hasMore.value = true
                showToast(appContext.getString(R.string.str_network_error))
                Logger.e(logTag, "requestBookListRelateCate:failed!")
            }
            hideRefreshing()
            // Cleared on every outcome so the next `requestMore` can proceed.
            requesting = false
        }
    }
}
