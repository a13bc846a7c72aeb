package com.solviria.app.reader.page

import android.content.Intent
import android.os.Bundle
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.CountdownUiState
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import callbacks.ReaderCallbacks
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.Lazy
import logging.Logger
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.KeyEvent
import org.readium.r2.shared.publication.Locator
import book.ColorMode
import book.OriginalType
import analytics.ReaderEvent

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    companion object {

        private const val TAG = "VisualReaderFragment"

        // Maps a duration in minutes to its range label.
        private fun formatDuration(durationMinutes: Long): String {
            // Buckets are closed on the right, so an exact boundary falls in the lower bucket: 5
            // gives "(1,5]" and 61 gives ">60". Zero and negative values also land in "(0,1]".
            return when {
                durationMinutes <= 1 -> "(0,1]"
                durationMinutes <= 5 -> "(1,5]"
                durationMinutes <= 10 -> "(5,10]"
                durationMinutes <= 20 -> "(10,20]"
                durationMinutes <= 30 -> "(20,30]"
                durationMinutes <= 40 -> "(30,40]"
                durationMinutes <= 50 -> "(40,50]"
                durationMinutes <= 60 -> "(50,60]"
                else -> ">60"
            }
        }
    }

    private lateinit var bindRefDialogNoteProgressBinding: Lazy<DialogNoteProgressBinding>
    private lateinit var activityResultLauncher: ActivityResultLauncher<Intent>
    private lateinit var exportResultLauncher: ActivityResultLauncher<Intent>
    private var moreMenuDialog: ReaderMoreMenuDialog? = null
    private var isControlsVisible = false
    private var isEpubScrollBookmarkHidden = false
    private var isSliding = false
    private var loadJob: Job? = null

    private var lastColorMode饱和度: Boolean? = null
    private var lastColorMode: ColorMode? = null
    private var dragHandler: ReaderChromeNightModeRequest? = null
    private var isDragging = false
    private var catalogDialog: CatalogueDialog? = null
    private var voiceSelectPopupWindow: VoiceSelectPopupWindow? = null
    private var childFragment: Fragment? = null
    private var readerOpenTimestamp: Long = 0
    private var readerPageVisibleTimestamp: Long = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(TAG, "onViewCreated")
        // The navigator must be a Fragment, an OverflowableNavigator and a VisualNavigator. Each
        // cast below throws ClassCastException otherwise.
        childFragment = getNavigator() as Fragment
        // This is reset on every view creation, not once per fragment instance.
        readerOpenTimestamp = System.currentTimeMillis()
        initViews()
        setupGestureHandler()
        val navigator = getNavigator() as OverflowableNavigator
        navigator.addInputListener(
            CustomDirectionalNavigationAdapter(
                navigator,
                getReaderViewModel(),
                onCenterTap = { onNavigatorCenterTap() },
                onPreviousPageTap = { onNavigatorPreviousPageTap() },
                onNextPageTap = { onNavigatorNextPageTap() }
            )
        )
        (getNavigator() as VisualNavigator).addInputListener(object : qw.b_2 {
            override fun a(event: DragEvent): Boolean {
                // The menu collapses on every move event, not just once per drag.
                if (event.type == DragEvent.Type.Move) {
                    getReaderViewModel().collapseMenu()
                }
                // Mark a touch intervention for the duration of the drag.
                if (event.type == DragEvent.Type.Start) {
                    getReaderViewModel().interventionTracker.setIntervening(InterventionSource.TOUCH, true)
                }
                if (event.type == DragEvent.Type.End) {
                    getReaderViewModel().interventionTracker.setIntervening(InterventionSource.TOUCH, false)
                }
                return super.a(event)
            }

            override fun b(event: KeyEvent): Boolean {
                Logger.d(TAG, "onKey")
                return super.b(event)
            }

            override fun c() {
                Logger.d(TAG, "onLongClick")
                onTextSelectionStarted()
                getReaderViewModel().collapseMenu()
                // The long-press event is tracked after selection has already started and the menu
                // has collapsed.
                Reader.trackEvent(ReaderEvent("Reader_LongPress_TextSelect"))
            }

            override fun d(event: qw.e_2, clickedBlank: Boolean, clickedLocator: Locator?): Boolean {
                Logger.d(TAG, "onTap $clickedBlank, $clickedLocator")
                return false
            }
        })
        setupObservers()
        observeBookmarkPresentationMode()
        observeClearSelectionEvents()
        observeVolumeKeyPageTurnPreference()
        initListenReadSync()
    }

    fun showMoreMenuPopup() {
        // This prevents stacking a second dialog while one is already on screen.
        if (moreMenuDialog?.dialog?.isShowing == true) {
            return
        }
        val info = Reader.getSession()?.bookRepository?.bookStateFlow?.value
        val timerState = getReaderViewModel().ttsViewModel?.timerManager?.timerUiState
        val timerUiState = timerState?.value ?: CountdownUiState.empty()
        val hasBookmark = getReaderViewModel().bookmarkList().isNotEmpty()
        // Because && binds tighter than ||, this reads as (neither Txt nor Epub) || not READ mode
        // || timer active. A null book state has a null type, which is neither, so the timer stays
        // enabled.
        val isTimerEnabled = info?.type != OriginalType.Txt && info?.type != OriginalType.Epub ||
                getReaderViewModel().readingMode.value != ReadingMode.READ || timerUiState.isActive
        val dialog = ReaderMoreMenuDialog().apply {
            setTitle(info?.title ?: "")
            setAuthor(info?.author ?: "")
            setCoverUrl(info?.bookCover ?: "")
            setShowSearch(isCatalogueAvailable())
            setShowNotes(supportsTtsControls())
            setShowMoreItem(isBookmarkEnabled())
            setBookmarked(hasBookmark)
            setTimerAlwaysEnabled(isTimerEnabled)
            setBadgeCount(getReaderViewModel().searchResultCount)
            setReaderState(timerUiState)
            updateEmotionState(getReaderViewModel().readingProgress.value)
            setOnMoreClick { this@VisualReaderFragment.onMoreClick() }
            setOnShareClick { this@VisualReaderFragment.stopTtsSession() }
            setOnSearchClick { this@VisualReaderFragment.onSearchClick() }
            setOnBookmarkClick { this@VisualReaderFragment.launchMoreMenuCoroutine() }
            setOnNotesClick { this@VisualReaderFragment.onNotesMenuClick() }
            setOnTimerClick { this@VisualReaderFragment.onTimerClick() }
            setOnRenameClick { this@VisualReaderFragment.onTtsSettingsClick() }
            setOnDeleteClick { this@VisualReaderFragment.onRetryClick() }
            setOnEmotionClick { state ->
                this@VisualReaderFragment.onEmotionEnhancementState(state)
                updateEmotionState(state)
            }
        }
        moreMenuDialog = dialog

        // showNow commits the fragment transaction immediately, so the dialog is attached before
        // its state and event collectors start.
        dialog.showNow(childFragmentManager, "reader_more_menu")

        // This cancels the collectors from any earlier opening, so only one pair observes the
        // current dialog. Both run as children of loadJob, so one cancel stops both.
        loadJob?.cancel()
        loadJob = lifecycleScope.launch {
            launch { observeMoreMenuState(this@VisualReaderFragment) }
            launch { observeMoreMenuEvents(this@VisualReaderFragment) }
        }
    }

    private enum class BookmarkPullMode {
        ADD, DELETE
    }

    private enum class BookmarkDragState {
        IDLE, PENDING, BOOKMARK_PULL, HORIZONTAL_PAGING
    }

    inner class NavigatorEventListener : org.readium.r2.navigator.a_2.a_3 {
        override fun a(event: org.readium.r2.navigator.a_2.b_2): Boolean {
            return handleNavigatorEvent(event)
        }
    }

    protected fun hideBookmarkTags() {
        // Side and corner bookmark tags are hidden only for EPUB bookmarks outside scroll-overflow
        // mode. All other cases leave them unchanged.
        if (getReaderViewModel().getBookmarkType() != ReaderBookmarkType.EPUB || isScrollOverflow()) {
            return
        }
        isEpubScrollBookmarkHidden = true
        getBinding().ivBookmarkSide.visibility = View.GONE
        getBinding().ivBookmarkCorner.visibility = View.GONE
    }

    private class ReaderChromeNightModeRequest(
        val isNight: Boolean,
        val selectedColorMode: ColorMode?,
        val preserveReaderBackground: Boolean
    ) {
        /**
         * Equality and hashing cover all three fields, so two requests with the same values
         * compare equal.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ReaderChromeNightModeRequest) return false

            if (isNight != other.isNight) return false
            if (selectedColorMode != other.selectedColorMode) return false
            if (preserveReaderBackground != other.preserveReaderBackground) return false

            return true
        }

        override fun hashCode(): Int {
            var result = isNight.hashCode()
            result = 31 * result + (selectedColorMode?.hashCode() ?: 0)
            result = 31 * result + preserveReaderBackground.hashCode()
            return result
        }

        override fun toString(): String {
            return "ReaderChromeNightModeRequest(isNight=$isNight, selectedColorMode=$selectedColorMode, preserveReaderBackground=$preserveReaderBackground)"
        }
    }

    private inner class ActionModeCallback : ww.a_2() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Logger.d(TAG, "onCreateActionMode: mode=$mode")
            // Returning false from onCreateActionMode makes Android abort the action mode.
            return false
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            Logger.d(TAG, "onPrepareActionMode: mode=$mode")
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            super.onDestroyActionMode(mode)
            Logger.d(TAG, "onDestroyActionMode: mode=$mode")
        }
    }

    protected open fun playFromCurrentPage() {
        Logger.d(TAG, "playFromCurrentPage")
        viewLifecycleOwner.lifecycleScope.launch {
            var locator: Locator?  = firstVisibleFullySentenceLocator()

            // The menu is expanded before navigation starts. With a null locator there is no
            // navigation, but onLocatorUpdated still receives null.
            getReaderViewModel().setMenuExpand(true)
            locator?.let {
                navigateTo(it, true, false)
            }
            onLocatorUpdated(locator)
        }
    }

    protected open fun pageIndexOf(
        locator: Locator,
        max: Int
    ): Int {
        val resolvedPosition = locator.locations.position ?: 1
        // Positions are 1-based. A missing position counts as 1, and the result is clamped to [0,
        // max], with a negative max treated as 0. Position 5 with max 3 gives 3, and position 0
        // gives 0.
        return (resolvedPosition - 1).coerceIn(0, max.coerceAtLeast(0))
    }

    protected fun applyNightMode(isNight: Boolean, selectedColorMode: ColorMode?,
                                 preserveReaderBackground: Boolean) {
        val currentIsNight = lastColorMode饱和度
        // This skips the call only when no explicit color mode is given and both the night flag
        // and the preserve-background flag match the last applied values. A non-null
        // selectedColorMode always goes through. On the first call the stored flag is null, so it
        // never matches and the mode is applied.
        if (selectedColorMode == null && currentIsNight == isNight && isDragging == preserveReaderBackground) {
            return
        }

        val previousRequest = ReaderChromeNightModeRequest(isNight, selectedColorMode, preserveReaderBackground)
        dragHandler = previousRequest
        // The remembered color mode changes only for requests that do not preserve the reader
        // background. A preserving request leaves the last selection in place.
        if (selectedColorMode != null && !preserveReaderBackground) {
            lastColorMode = selectedColorMode
        }
        isDragging = preserveReaderBackground
        lastColorMode饱和度 = isNight

        Reader.setNightMode(this, isNight, true)
    }

    abstract fun onContentReady()

    abstract fun applyReaderStyle()

    abstract fun applyReaderTextDecoration()

    abstract fun refreshReaderContent()

    abstract fun applyColorMode(colorMode: ColorMode)
}
