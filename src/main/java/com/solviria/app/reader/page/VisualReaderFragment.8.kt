package com.solviria.app.reader.page

import android.content.Intent
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import callback.ReaderCallbacks
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatarFactory
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.a_2
import org.readium.r2.navigator.u_2
import org.readium.r2.shared.publication.Link
import selection.TtsSelection
import kotlin.math.abs

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {
    companion object DurationBucket {
        // 按分钟数映射到对应时长范围标签：(0,1], (1,5], (5,10], ...
        private fun formatDuration(durationMinutes: Long): String {
            // Upper bounds are inclusive: 0 or negative gives "(0,1]", 5 gives "(1,5]", 61 gives
            // ">60".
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

    /**
     * PENDING lasts from DOWN until the move direction is decided.
     */
    private enum class BookmarkDragState {
        IDLE,
        PENDING,
        BOOKMARK_PULL,
        HORIZONTAL_PAGING
    }

    private enum class BookmarkPullMode {
        ADD,
        DELETE
    }

    private var loadingJob: Job? = null
    private var dismissingPopup = false

    private var animating = false
    private var dragOffset = 0f
    private var isDragging = false

    private var bookmarkDragState = BookmarkDragState.IDLE

    private var startY = 0f

    private var lastX = 0f


    private var isBookmarkVisible = false
    private var bookmarkPullMode = BookmarkPullMode.ADD


    private var barsVisible = false
    private var bookmarkSideHidden = false


    private var catalogueDialog: CatalogueDialog? = null

    private var moreMenuDialog: ReaderMoreMenuDialog? = null

    private lateinit var navigatorFragment: Fragment
    private var pageStartTime = 0L
    private var currentReadingTimeMillis = 0L
    private var intentLauncher: ActivityResultLauncher<Intent>? = null

    private fun handlePlayPauseClick(isCurrentPlaying:Boolean){
        Logger.log("VisualReaderFragment", "handleClickPlayPauseBtn: isCurrentPlaying=$isCurrentPlaying")
        viewModel().reportPlayClick()
        viewModel().delayCollapseMenu()
        checkAndHandleTtsPlayPause(isCurrentPlaying)

    }


    /**
     * Forwards navigator events and returns handleNavigatorEvent's result unchanged.
     */
    inner class NavigatorEventListener : a_2.a_3 {
        override fun a(event: a_2.b_2): Boolean {
            return handleNavigatorEvent(event)
        }
    }

    private fun observeClearSelectionEvents() {
        viewModel().clearSelectionEvent.observe(viewLifecycleOwner) { event ->
            if (event.peek() != null) {
                Logger.log("VisualReaderFragment", "observeClearSelectionEvent: clearNavigatorSelection")
                clearNavigatorSelection()
            }
        }
    }

    private fun canShowBookmarkPull(): Boolean {
        // A pull is allowed only for EPUB or TXT bookmarks, outside scroll-overflow mode, with
        // something to delete or room to add, and with the menu collapsed.
        if (viewModel().currentBookmarkType() !in setOf(ReaderBookmarkType.EPUB, ReaderBookmarkType.TXT)) {
            return false
        }

        if (isScrollOverflow()) {
            return false
        }

        if (viewModel().currentPageBookmarks().isEmpty() && !viewModel().canAddBookmark()) {
            return false
        }

        if (viewModel().isMenuExpanded.value) {
            return false
        }

        return true
    }

    private fun shouldInterceptBookmarkPull(event: MotionEvent): Boolean {
        val deltaX = getDeltaX(event)
        val deltaY = getDeltaY(event)
        val absDeltaX = abs(deltaX)
        val absDeltaY = abs(deltaY)
        // Half the platform touch slop, but never under 1px, so the direction is settled early yet
        // never on zero movement. For example, a slop of 16 gives 8.
        val slopThreshold = (ViewConfiguration.get(requireContext()).scaledTouchSlop / 2f).coerceAtLeast(1f)

        Logger.log(
            "VisualReaderFragment",
            "shouldInterceptBookmarkPull: raw=(${event.rawX}, ${event.rawY}), " +
                    "deltaX=$absDeltaX, deltaY=$deltaY, absDeltaY=$absDeltaY, state=$bookmarkDragState"
        )


        if (absDeltaX < slopThreshold && absDeltaY < slopThreshold) {
            return false
        }


        // A downward move wins only if it is at least 5% more vertical than horizontal, e.g.
        // deltaY=20 with deltaX=19 gives 20 > 19.95, so it is a pull. Any running bar animation is
        // cancelled so it does not fight the drag.
        if (deltaY > 0 && absDeltaY > absDeltaX * 1.05f) {
            bookmarkDragState = BookmarkDragState.BOOKMARK_PULL

            animating = false
            cancelViewAnimations()

            return true
        }

        // Once horizontal, the rest of the gesture is left to page turning.
        if (absDeltaX > absDeltaY * 1.05f) {
            bookmarkDragState = BookmarkDragState.HORIZONTAL_PAGING

            return false
        }

        // Upward or near-diagonal moves stay PENDING, and the next MOVE tries again.
        return false
    }

    private fun handleBookmarkTouch(event: MotionEvent): Boolean {
        // When handlePullTouch takes the event, the gesture ends here: an active pull hides the
        // menu and the state returns to IDLE.
        if (handlePullTouch(event)) {
            if (bookmarkDragState == BookmarkDragState.BOOKMARK_PULL) {
                animateMenuHide()
            }
            bookmarkDragState = BookmarkDragState.IDLE

            return false
        }

        // If the pull stops being allowed mid-gesture, it is dropped the same way.
        if (!canShowBookmarkPull()) {
            if (bookmarkDragState == BookmarkDragState.BOOKMARK_PULL) {
                animateMenuHide()
            }
            bookmarkDragState = BookmarkDragState.IDLE

            return false
        }

        val action = event.actionMasked
        when (action) {
            MotionEvent.ACTION_DOWN -> {
                bookmarkDragState = BookmarkDragState.PENDING
                animating = false
                dragOffset = 0f

                // The mode is fixed at DOWN. A page with bookmarks deletes on pull, an empty page
                // adds.
                bookmarkPullMode = if (viewModel().currentPageBookmarks().isNotEmpty()) {
                    BookmarkPullMode.DELETE
                } else {
                    BookmarkPullMode.ADD
                }

                startY = event.rawX
                lastX = event.rawY
            }

            MotionEvent.ACTION_MOVE -> {
                when (bookmarkDragState) {
                    // After IDLE or paging, moves pass through until the next DOWN.
                    BookmarkDragState.IDLE, BookmarkDragState.HORIZONTAL_PAGING -> return false

                    BookmarkDragState.PENDING -> {
                        if (shouldInterceptBookmarkPull(event)) {
                            return true
                        } else {
                            return false
                        }
                    }

                    // A claimed pull intercepts every later MOVE.
                    BookmarkDragState.BOOKMARK_PULL -> {
                        return true
                    }
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Only undecided gestures reset here. BOOKMARK_PULL is left as it is.
                if (bookmarkDragState != BookmarkDragState.BOOKMARK_PULL) {
                    bookmarkDragState = BookmarkDragState.IDLE
                }
                return false
            }

            // A second finger cancels a gesture that has not yet become a pull.
            MotionEvent.ACTION_POINTER_UP,MotionEvent.ACTION_POINTER_DOWN->{
                if (bookmarkDragState != BookmarkDragState.BOOKMARK_PULL) {
                    bookmarkDragState = BookmarkDragState.IDLE
                }
                return false
            }

        }

        return false
    }


    private fun updateAvatar(ttsViewModel: TtsViewModel) {
        val selection = ttsViewModel.panelState.value
        when (selection) {
            is TtsSelection.MultiRole -> {
                val planSummary = ttsViewModel.getMultiRolePlanSummary(selection.planType, selection.group)
                // A missing plan summary or a null from the factory both fall back to the default
                // multi-role avatar.
                val partialVoiceAvatar = if (planSummary == null) {
                    VoiceAvatar.Default(R.drawable.img_voice_multi_role_smart_avatar)
                } else {
                    VoiceAvatarFactory.createAvatar(
                        planSummary,
                        ttsViewModel.voiceListState.value
                    )
                        ?: VoiceAvatar.Default(R.drawable.img_voice_multi_role_smart_avatar)
                }
                binding().ttsControlView.setMultiRolePlanAvatar(partialVoiceAvatar)
            }

            is TtsSelection.Android -> ttsViewModel.selectedVoice.value?.let {
                binding().ttsControlView.setAndroidTtsVoice(it)
            }
            TtsSelection.None -> Unit
        }
    }

    private fun handleOnProgressionToastHidden() {
        Logger.log("VisualReaderFragment", "handleOnProgressionToastHidden")
        // Hiding the toast restores the overlays at full opacity before the reader state is
        // refreshed.
        showBottomOverlays()
        setOverlayAlpha(1.0f)
        viewModel().onProgressionToastHidden()
        refreshReaderState()
    }

    private fun handleOnProgressionToastShown() {
        Logger.log("VisualReaderFragment", "handleOnProgressionToastShown")
        hideBottomOverlays()
        setOverlayAlpha(0.0f)
    }

    private fun observeVolumeKeyPageTurnPreference() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
    }

    private fun showCatalogueDialog() {
        // The table of contents is reloaded on every open, even though the dialog is reused. The
        // cast throws if navigatorFragment is not a u_2.
        viewModel().setLinks(viewModel().getTableOfContents(navigatorFragment as u_2))
        if (catalogueDialog == null) {
            catalogueDialog = CatalogueDialog(isCatalogueAvailable()).apply {
                setListener(object : CatalogueDialog.Listener {
                    override fun onBookmarkSelected(bookmark: ReaderBookmark) {
                        this@VisualReaderFragment.lifecycleScope.launch {
                            onBookmarkClick(bookmark)
                        }
                    }

                    override fun onChapterSelected(link: Link?) {
                        link?.let { selectedLink ->
                            val locator = viewModel().publicationOrEmpty.publication.locatorFromLink(selectedLink)
                            if (locator != null) {
                                // Both branches record CATALOG as the jump source before moving.
                                viewModel().prepareJumpBackMode(JumpTriggerSource.CATALOG)
                                goToLocator(locator, animated = false)
                            } else {
                                viewModel().prepareJumpBackMode(JumpTriggerSource.CATALOG)
                                // The NAVIGATING intervention is set only for the duration of go()
                                // and cleared right after it returns.
                                viewModel().listenReadSyncManager.setIntervention(
                                    InterventionSource.NAVIGATING,
                                    true
                                )
                                navigator().go(selectedLink, false)
                                viewModel().listenReadSyncManager.setIntervention(
                                    InterventionSource.NAVIGATING,
                                    false
                                )
                            }
                        }
                    }

                    override fun onSearchRequested() {
                        onCatalogueCancelled()
                    }
                })
            }
        }
        // Any showing instance is dismissed, and it is shown again only when no "catalogue"
        // fragment is present.
        dismissCatalogueDialog()
        if (childFragmentManager.findFragmentByTag("catalogue") == null) {
            catalogueDialog?.show(childFragmentManager, "catalogue")
        }
    }

    private fun dismissMenus() {
        binding().jumpBackToast.hide()
    }

    private fun showDeleteBookConfirmDialog() {
        val currentBookId =
            Reader.session?.bookRepository?.bookStateFlow?.value?.bookId ?: return
        lifecycleScope.launch {
            viewModel().showLoading()
            val result = Reader.session?.bookRepository?.deletePreCheck(listOf(currentBookId))
            // The loading indicator stays up for 200 ms after the precheck. A null result is
            // passed on as it is.
            delay(200)
            viewModel().hideLoading()
            showDeleteConfirmDialog(handleDeleteResult(result)) {
                deleteBook(currentBookId)
            }
        }
    }

}
