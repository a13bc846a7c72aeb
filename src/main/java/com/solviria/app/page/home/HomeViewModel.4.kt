package com.solviria.app.page.home

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.page.home.uistate.HomeAllBookDisplayMode
import app.uistate.HomeCategoryUiState
import app.uistate.ShowDeletePreCheckDialogUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import logging.Logger
import util.holder.ConsumableHolder

class HomeViewModel : BaseViewModel() {

    private val bookRepository: IBookRepository = getRepository(Dispatchers.IO)
    private val homeBannerShown: LiveData<Boolean> = MutableLiveData()
    private val readerEvent: LiveData<ConsumableHolder<Boolean>> = MutableLiveData()
    private val displayMode = MutableLiveData<HomeAllBookDisplayMode>()
    private val showDeletePreCheckDialogEvent: LiveData<ConsumableHolder<ShowDeletePreCheckDialogUiState>> =
        MutableLiveData()
    private val _guestOnboardingEvent = MutableLiveData<ConsumableHolder<GuestOnboardingStartTarget>>()
    private val guestOnboardingEvent: LiveData<ConsumableHolder<GuestOnboardingStartTarget>> = _guestOnboardingEvent
    private val checkedGroupIds: MutableList<Int> = mutableListOf()
    private val currentBookId2 = ""
    private val categoryList: LiveData<List<HomeCategoryUiState>> = MutableLiveData()
    private val loadingState: LiveData<Boolean> = MutableLiveData()
    private val confirmEventLive: LiveData<ConsumableHolder<Boolean>> = MutableLiveData()

    /**
     * Each flow is collected in its own launch because collecting a flow that never completes
     * suspends that coroutine for good, so one shared coroutine would never reach the later
     * collections. All of them are cancelled with viewModelScope.
     */
    private fun initPageDataAfterGetAllBookDisplayMode() {
        Logger.log(TAG, "initPageDataAfterGetAllBookDisplayMode")

        // user info changes
        viewModelScope.launch {
            getUserRepository().getUserInfoFlow().collect { }
        }
        // login type
        viewModelScope.launch {
            // collectLatest cancels the block still running for an older value when a new one
            // arrives, so only the newest value is fully handled.
            getUserRepository().getLoginTypeFlow().collectLatest { }
        }
        // reading time changes
        viewModelScope.launch {
            getReadingStatRepository().getReadingStatChangedFlow().collectLatest { }
        }
        viewModelScope.launch { }
        viewModelScope.launch { }

        // observeForever has no lifecycle owner, so this observer stays registered until it is
        // removed explicitly.
        homeBannerShown.observeForever { onHomeBannerChanged(it) }

        viewModelScope.launch {
            bookRepository.getAllDisplayBookListWrapperFlow().collectLatest { }
        }
        viewModelScope.launch {
            bookRepository.getImportPrepareProcessDataFlow().collectLatest { }
        }
        // replaced books
        viewModelScope.launch {
            // Plain collect handles every emitted value in order, with none dropped for a newer
            // one.
            bookRepository.getUpdateBookFlow().collect { }
        }
        viewModelScope.launch {
            bookRepository.getBookIdChangeFlow().collect { }
        }
        viewModelScope.launch {
            isEditModeFlow.collectLatest { }
        }

        readerEvent.observeForever { handleReaderEvent(it) }
        displayMode.observeForever { onDisplayModeChanged(it) }

        viewModelScope.launch {
            getSearchBooksRepository().getExamplePromptGroupListFlow().collect { }
        }
        viewModelScope.launch {
            homeEventFlow.collect { }
        }

        initBookAndGroupDataObserver()
    }
}
