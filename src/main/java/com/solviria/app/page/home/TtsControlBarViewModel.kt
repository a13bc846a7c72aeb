/*
 * Builds the home page's read-aloud control bar from the TTS repository's stopped and playing
 * flows and the book open in the reader session. ttsControlUiStateFlow combines both flows, looks
 * up the open book and emits a state with cover, title and actions. initObserver copies those
 * emissions into uiState and also patches the title when an update for the open book arrives.
 * Playback progress is mapped separately into a duration state. uiState gets no values until
 * initObserver or initialize runs, and each call launches two more collectors.
 */
package com.solviria.app.page.home

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import app.uistate.HomeTtsControlUiState
import app.uistate.HomeTtsDurationUiState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.extensions.setValueOnMain
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.tts.ITtsRepository
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.reader.ProgressType
import com.solviria.app.reader.Reader
import com.solviria.app.reader.utils.CoverColorUtils
import kotlinx.coroutines.flow.FlowCollector
import com.solviria.app.data.router.action.UiAction
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import lh.BookCover
import logging.Logger
import image.CoverImage

/**
 * Not itself a ViewModel: every coroutine here runs in the host viewModel's viewModelScope, and
 * the host is cast when opening the reader or handling UI actions.
 */
class TtsControlBarViewModel(
    private val appContext: Context,
    private val viewModel: ViewModel,
    private val bookRepository: IBookRepository,
    private val ttsRepository: ITtsRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
) {
    private val _uiState = MutableLiveData<HomeTtsControlUiState>()
    val uiState: LiveData<HomeTtsControlUiState> = _uiState

    /**
     * A negative remainingMillis gives the default duration state, while zero or more shows the
     * time, so 0 yields show=true with 0 and -1 yields HomeTtsDurationUiState(). Repeated equal
     * states are dropped.
     */
    val playbackProgress: LiveData<HomeTtsDurationUiState> =
        ttsRepository.getTtsPlaybackProgressDataFlow()
            .map { progress ->
                if (progress.remainingMillis >= 0) {
                    HomeTtsDurationUiState(
                        show = true,
                        remainingMillis = progress.remainingMillis
                    )
                } else {
                    HomeTtsDurationUiState()
                }
            }
            .distinctUntilChanged()
            .asLiveData()

    /**
     * SharingStarted.Eagerly starts collecting as soon as this object is built, beginning from the
     * default state.
     */
    val ttsControlUiStateFlow = combine(
        ttsRepository.isStopped(),
        ttsRepository.isPlaying()
    ) { isStopped, isPlaying ->
        val currentOpenBookId = Reader.session?.bookRepository?.bookId ?: ""
        Logger.log(TAG, "ttsControlUiState: isStopped=$isStopped, bookId=$currentOpenBookId, isPlaying=$isPlaying")
        bookRepository.getBookById(currentOpenBookId)?.let {
            val title = it.title
            val coverColorIndex = CoverColorUtils.colorIndex(title)
            val cover = BookCover(
                cover = CoverImage.CoverUrl(it.cover),
                placeholder = CoverImage.CoverPlaceholder(coverColorIndex),
                error = CoverImage.CoverPlaceholder(coverColorIndex)
            )
            // The bar stays visible while paused and hides only once playback is stopped.
            HomeTtsControlUiState(
                isVisible = !isStopped,
                isPlaying = isPlaying,
                cover = cover,
                title = title,
                playPauseAction = {
                    Logger.log(TAG, "playPauseAction")
                    ttsRepository.togglePlayPause()
                },
                stopAction = {
                    Logger.log(TAG, "playPauseAction")
                    ttsRepository.stop()
                },
                onClick = {
                    // Opens the book loaded in the reader at click time
                    val currentBookId = Reader.session?.bookRepository?.bookId ?: ""
                    Logger.log(TAG, "ttsControlUiState click: currentBookId=$currentBookId, bookId=${currentOpenBookId}")
                    clickTtsControlBar(currentBookId)
                }
            )
        }
    }.distinctUntilChanged()
        .stateIn(viewModel.viewModelScope, SharingStarted.Eagerly, HomeTtsControlUiState())

    fun initObserver() {
        viewModel.viewModelScope.launch {
            ttsControlUiStateFlow.collect(object: FlowCollector<HomeTtsControlUiState?> {
                override suspend fun emit(value: HomeTtsControlUiState?) {
                    // A null state, from a missing book, becomes the default
                    // HomeTtsControlUiState.
                    updateTtsControlUiState(value ?: HomeTtsControlUiState())
                }
            })
        }
        viewModel.viewModelScope.launch {
            bookRepository.getUpdateBookFlow().collect { book ->
                val currentOpenBookId = Reader.session?.bookRepository?.bookId ?: ""
                // Only updates for the book open in the reader count, and only when the title
                // actually changed. If uiState has no value yet, the update is ignored.
                if (book.bookId == currentOpenBookId) {
                    _uiState.value?.let {
                        if (it.title != book.title) {
                            updateTtsControlUiState(it.copy(title = book.title))
                        }
                    }
                }
            }
        }
    }

    private fun clickTtsControlBar(bookId: String) {
        Logger.log(TAG, "handleClickTtsControlBar: bookId=$bookId")
        // This cast throws if the host is not a BaseViewModel. FORCE_TTS asks the reader to open
        // in read-aloud mode.
        readerModuleAccessor.open(viewModel as BaseViewModel, ReaderModuleAccessor2.ReaderOpenRequest(
            bookId = bookId,
            forceTtsMode = ProgressType.FORCE_TTS
        ))
    }

    private fun updateTtsControlUiState(uiState: HomeTtsControlUiState) {
        Logger.log(TAG, "updateTtsControlUiState: uiState=$uiState")
        _uiState.setValueOnMain(uiState)
    }

    companion object {
        private const val TAG = "TtsControlBarViewModel"
    }

    /** The names HomeActivity observes. */
    val ttsControlUiState: LiveData<HomeTtsControlUiState> get() = uiState
    /**
     * These two properties just expose the same LiveData objects as uiState and playbackProgress
     * under other names.
     */
    val ttsDurationUiState: LiveData<HomeTtsDurationUiState> get() = playbackProgress

    /** Starts following the read-aloud state; the home page calls it once. */
    fun initialize() = initObserver()

    /** An app-wide UI request reaching the home page: OpenImport opens the import choices. */
    fun onUiAction(action: UiAction) {
        Logger.log(TAG, "onUiAction: action=$action")
        when (action) {
            // The safe cast means nothing happens when the host is not a HomeViewModel.
            UiAction.OpenImport -> (viewModel as? HomeViewModel)?.onClickImportBooksBtn()
        }
    }
}
