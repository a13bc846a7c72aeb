package com.solviria.app.page.book.detail.thirdparty

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.book.BookFileType
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import uistate.DownloadUiState
import uistate.PageLoadUiState

/**
 * A third-party book page: opens its address, gives up after [LOAD_TIMEOUT_MS] without a full
 * load, and shows the download button once the page has given a book file.
 */
class ThirdPartyBookDetailViewModel : BaseViewModel() {
    private val _downloadUiState = MutableLiveData<DownloadUiState>(DownloadUiState.Loading)
    val downloadUiState: LiveData<DownloadUiState> = _downloadUiState

    private val _pageLoadUiState = MutableLiveData<PageLoadUiState>()
    val pageLoadUiState: LiveData<PageLoadUiState> = _pageLoadUiState

    private val _showMoreEditions = MutableLiveData(false)
    val showMoreEditions: LiveData<Boolean> = _showMoreEditions

    var params: ThirdPartyBookDetailFragment.Params? = null
        private set
    var downloadInfo: FeedbackBase.DownloadInfo? = null
        private set
    var requestedFileType: BookFileType? = null
        private set

    private var timeoutJob: Job? = null

    fun loadParams(params: ThirdPartyBookDetailFragment.Params) {
        this.params = params
        _showMoreEditions.value = params.isShowMoreEditions()
        _pageLoadUiState.value = PageLoadUiState.LoadUrlUiState(params.getWebUrl())
        timeoutJob?.cancel()
        timeoutJob = viewModelScope.launch {
            delay(LOAD_TIMEOUT_MS)
            _pageLoadUiState.value = PageLoadUiState.TimeoutUiState
        }
    }

    fun onPageLoadFinished() {
        timeoutJob?.cancel()
    }

    fun onDownloadInfo(info: FeedbackBase.DownloadInfo) {
        downloadInfo = info
        if (_downloadUiState.value == DownloadUiState.Loading) _downloadUiState.value = DownloadUiState.Ready
    }

    /** Asks for the book file; only once the page has given one and none is already coming. */
    fun requestDownload(fileType: BookFileType) {
        if (downloadInfo == null || _downloadUiState.value == DownloadUiState.Downloading) return
        requestedFileType = fileType
        _downloadUiState.value = DownloadUiState.Downloading
    }

    /** The page has no history left: the press is not consumed, so the host leaves the page. */
    fun onBackPressed(): Boolean = false

    /** Anna's Archive pages carry a fast-download panel that the app removes. */
    fun shouldRemoveFastDownloadPanel(): Boolean {
        val p = params ?: return false
        val name = p.getThirdPartySource().sourceName
        return name.contains("anna", ignoreCase = true) || p.getWebUrl().contains("annas-archive", ignoreCase = true)
    }

    fun buildRemoveFastDownloadPanelScript(): String =
        "(function(){var n=0;document.querySelectorAll('[id*=\"fast-download\"],[class*=\"fast-download\"]')" +
            ".forEach(function(e){e.remove();n++;});return n;})();"

    companion object {
        const val LOAD_TIMEOUT_MS = 15_000L
    }
}
