package com.solviria.app.reader.page

import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import analytics.ReaderEvent
import callbacks.ReaderCallbacks
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.cbas.reader.ModeType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.TtsBottomMenu
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import app.reader.databinding.BaseReaderFragmentBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.shared.publication.Locator
import theme.ColorMode
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    companion object {
        private const val TAG = "VisualReaderFragment"
        private const val PULL_ANIM_DURATION = 180L
        private const val PULL_OFFSET_DP = 60
        private const val PULL_GAP_DP = 10

        // Maps a reading duration in minutes to its reporting bucket.
        private fun formatDuration(durationMinutes: Long): String =
            when {
                // Buckets are closed at the top, so 5 gives "(1,5]" and 6 gives "(5,10]". Zero and
                // negative values also land in "(0,1]", and anything from 61 up gives ">60".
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

    private var moreMenuDialog: ReaderMoreMenuDialog? = null
    private var loadingJob: Job? = null
    private var dismissingPopup = false
    private var animating = false
    private var dragOffset = 0f
    private var startY = 0f
    private var lastX = 0f
    private var barsVisible = false
    private var menuDragActive = false
    private var pendingJob: Job? = null
    private var dragHandler: PullGestureState? = null
    private var pendingNightMode: Boolean? = null
    private var searchVisible = false
    private var searchUiModule: SearchUiModule? = null
    private var catalogueDialog: CatalogueDialog? = null
    private var voiceSelectPopupWindow: VoiceSelectPopupWindow? = null
    private var hostFragment: Fragment? = null
    private var pageStartTime = 0L
    private var lastProgressionToastTime = 0L
    private var isTtsPlaying = false
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    private lateinit var secondaryIntentLauncher: ActivityResultLauncher<Intent>
    private lateinit var permissionLauncher: ActivityResultLauncher<String>

    protected open fun supportsTtsControls(): Boolean = true

    private fun getTopBarHeight(binding: BaseReaderFragmentBinding): Float = binding.bottomContainer.height.toFloat()

    private fun getDeltaSign(): Float = 0f

    /**
     * True only when the fragment is attached, its state is not yet saved, and no fragment holds
     * this tag. A caller can then add one without making a duplicate or committing too late.
     */
    private fun isFragmentAbsent(tag: String): Boolean =
        isAdded && !childFragmentManager.isStateSaved && childFragmentManager.findFragmentByTag(tag) == null

    /**
     * Guards callbacks that touch binding after the view may have been destroyed.
     */
    private fun isViewReady(): Boolean = isAdded && view != null

    protected open fun checkAndHandleTtsPlayPause(isCurrentPlaying: Boolean) {
        Logger.d(TAG, "checkAndHandleTtsPlayPause: isCurrentPlaying=$isCurrentPlaying")
        // While TTS reports paused, a toggle is ignored entirely. It neither pauses again nor
        // starts playback.
        if (viewModel.ttsViewModel?.isPaused() == true) {
            Logger.d(TAG, "checkAndHandleTtsPlayPause: skip because tts is waiting")
            return
        }
        if (isCurrentPlaying) {
            pauseTts()
        } else {
            AnalyticsUtil.trackEvent("rdify_ainvest_reader_bottomPlayerBar_play")
            // The locator lookup suspends, so it runs in the fragment's lifecycle scope and is
            // cancelled with it.
            lifecycleScope.launch {
                // If no fully visible sentence is found, no playback is requested.
                val startLocator = firstVisibleFullySentenceLocator() ?: return@launch
                viewModel.ttsViewModel?.requestPlayback(TtsViewModel.PlaybackStart.ResumeOrStart(startLocator))
            }
        }
    }

    private fun initViews() {
        ViewUtils.applyBottomOffset(
            binding.ttsBottomMenu.bindingRooView,
            dpToPx(requireActivity(), 25)
        )
        ViewUtils.applyStatusBarOffset(binding.readerTopMenu)
        val statusBarHeight = ViewUtils.getStatusBarHeight(requireActivity())
        Logger.d(TAG, "initViews: statusBarHeight=$statusBarHeight")
        // setPadding replaces the top padding rather than adding to it. Running this again
        // therefore does not stack status bar offsets.
        binding.subtitleText.setPadding(
            binding.subtitleText.paddingLeft,
            statusBarHeight,
            binding.subtitleText.paddingRight,
            binding.subtitleText.paddingBottom
        )
        (binding.bookmarkIcon.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
            it.topMargin = statusBarHeight
            binding.bookmarkIcon.layoutParams = it
        }
        binding.readerTopMenu
            .setOnSettingClick {
                Reader.emitAnalytics(ReaderEvent("Reader_Click_Settings"))
                AnalyticsUtil.trackEvent("rdify_ainvest_reader_topBar_fontSettingBtn")
                onBookmarkStateChanged()
            }
            .setOnPlayClick {
                Reader.emitAnalytics(ReaderEvent("Reader_Click_ChapterList"))
                AnalyticsUtil.trackEvent("rdify_ainvest_reader_topBar_contents")
                showCatalogueDialog()
            }
            .setOnMoreClick {
                AnalyticsUtil.trackEvent("rdify_ainvest_reader_topBar_moreBtn")
                onTopMenuMoreClicked()
            }
            .setOnBackClick {
                AnalyticsUtil.trackEventWithParams(
                    "rdify_ainvest_reader_menucard_backBtn",
                    mapOf(
                        "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        "mode" to if (isTtsPlaying) ModeType.LISTENING.value else ModeType.READ.value
                    )
                )
                // The menus are hidden first so they are already gone while the exit transition
                // runs.
                binding.ttsBottomMenu.visibility = View.GONE
                binding.readerTopMenu.visibility = View.GONE
                binding.ivPdfConvert.visibility = View.GONE
                activity?.finishAfterTransition()
            }
        binding.ttsBottomMenu.setOnSpeedClickListener { onSpeedClick(it) }
            .setOnPrevClickListener { onTtsPreviousClick(it) }
            .setOnNextClickListener { onTtsNextClick(it) }
            .setOnVoiceClickListener { onVoiceSelectClick(it) }
            .setOnPlayToggleClickListener { onTtsPlayStateChanged(it) }
            .setOnPrevTextClickListener { onProgressButtonClick(it) }
            .setOnNextTextClickListener { onProgressButtonClick2(it) }
            .setOnProgressChangeListener(object : TtsBottomMenu.ProgressListener {
                override fun onStartProgress(progress: Int) {
                    seekToProgress(progress)
                    viewModel.onUserInteraction()
                    hideProgressToast()
                }

                override fun onProgressPreview(progress: Int) {
                    viewModel.onUserInteraction()
                    // The seek preview is entered only in READ mode. Other modes just show the
                    // position toast.
                    if (viewModel.readingMode.value == ReadingMode.READ) {
                        enterSeekPreview()
                    }
                    onReaderSetupDone()
                    showPositionToast(progress, false)
                }

                override fun onProgressChanged2(progress: Int, forceShowToast: Boolean, fromUser: Boolean) {
                    Logger.d(TAG, "onSeekbarProgress change:$forceShowToast")
                    // Only user drags or forced toasts count as interaction. Programmatic progress
                    // updates do not reset the interaction state.
                    if (forceShowToast || fromUser) viewModel.onUserInteraction()
                    showPositionToast(progress, forceShowToast)
                }
            })
        // The page count loads asynchronously. The seek bar gets its maximum only once loading
        // completes.
        lifecycleScope.launch {
            pageCount = loadPageCount()
            binding.ttsBottomMenu.setMaxPageSize(pageCount)
        }
        observeChanges { launchViewScopedInit() }
        binding.ttsNavigator.setOnGoBackClick { onGoBackClick() }
        binding.ttsNavigator.setOnPlayHereClick { onPlayHereClick() }
        binding.countdownToast.setOnClickListener { onStopTimerClick(it) }
        setupToolbarHandlers()
    }

    // Closes the catalogue and more-menu popups and reopens the ones that were showing.
    private fun dismissPopups() {
        // The child fragment manager rejects these dismiss and show transactions once state is
        // saved, so nothing is touched then.
        if (childFragmentManager.isStateSaved) return
        // Note which dialogs are showing before anything is dismissed. The fields are cleared
        // below, and these locals decide what gets reopened.
        val catalogueDialog = (childFragmentManager.findFragmentByTag("catalogue") as? CatalogueDialog)
            ?.takeIf { it.dialog?.isShowing == true }
        val moreMenuDialog = moreMenuDialog?.takeIf { it.dialog?.isShowing == true }
        if (catalogueDialog != null) {
            catalogueDialog.dismissNow()
        }
        this.catalogueDialog = null

        if (moreMenuDialog != null) {
            // onMoreMenuDismissed checks this flag. While it is set, that method skips its cleanup
            // and does not report a user interaction, because this close is programmatic. The flag
            // must be cleared again after dismissNow.
            dismissingPopup = true
            loadingJob?.cancel()
            loadingJob = null
            moreMenuDialog.dismissNow()
            this.moreMenuDialog = null
            dismissingPopup = false
        }

        // The catalogue is reopened before the more menu, in the same order they were closed.
        if (catalogueDialog != null) {
            showCatalogueDialog()
        }
        if (moreMenuDialog != null) {
            showMoreMenuPopup()
        }
    }

    inner class NavigatorEventListener : org.readium.r2.navigator.a_2.a_3 {
        /**
         * The navigator receives exactly the Boolean that handleNavigatorEvent returns.
         */
        override fun a(event: org.readium.r2.navigator.a_2.b_2): Boolean =
            this@VisualReaderFragment.handleNavigatorEvent(event)
    }

    private fun playFromTargetLocator(targetLocator: Locator) {
        Logger.d(TAG, "playFromTargetLocator")
        viewModel.playFromLocator(targetLocator)
    }

    private fun animateMenuHide() {
        barsVisible = false
        animating = false
        dragOffset = 0f;
        val slideY = dpToPx(requireContext(), PULL_OFFSET_DP)
        // The toast frame moves up by the pull offset plus the gap, 60 + 10 = 70 dp. At 3 px per
        // dp that is -210 px.
        val pullY = -(slideY + dpToPx(requireContext(), PULL_GAP_DP))
        val targetY = calcBookmarkPullOffset()
        cancelViewAnimations()
        binding.pullContentHost.animate()
            .translationY(0f)
            .setDuration(PULL_ANIM_DURATION)
            .withEndAction { onMenuAnimationEnd(targetY, pullY) }
            .start()
        binding.toastFrame.animate().translationY(pullY).setDuration(PULL_ANIM_DURATION).start()
        binding.overlayFrame.animate().translationY(targetY).setDuration(PULL_ANIM_DURATION).start()
    }

    private fun onMenuAnimationEnd(targetY: Float, pullY: Float) {
        // The end action can fire after the view is gone, and binding must not be read then.
        if (!isViewReady()) return
        binding.searchIcon.alpha = 1f;
        // The final translations are set directly once the pull host finishes. This way the toast
        // and overlay frames end exactly on target, matching the values their own animations were
        // given.
        binding.overlayFrame.translationY = targetY
        binding.ttsStatusText.alpha = 1f;
        binding.toastFrame.translationY = pullY
        binding.fontIcon.rotation = 180f;
        binding.settingsIcon.alpha = 1f;
        binding.settingsIcon.translationY = 0f
        binding.leftPanel.visibility = View.GONE;
        binding.rightPanel.visibility = View.GONE
        applyLocator()
    }

    private fun onMoreMenuDismissed() {
        // Runs only for dismissals that dismissPopups did not start. Only those drop the loading
        // job and the dialog reference and count as user interaction.
        if (!dismissingPopup) {
            loadingJob?.cancel()
            loadingJob = null
            moreMenuDialog = null
            viewModel.onUserInteraction()
        }
    }

    private fun onTtsSettingsClick() {
        showRenameBookDialog()
    }

    private fun getThemeColor(isNight: Boolean): Int =
        ResourcesCompat.getColor(
            resources,
            if (isNight) com.solviria.app.core.R.color.core_color_752BDA else com.solviria.app.core.R.color.core_color_8731ff,
            null
        )

    private fun getDimColor(isNight: Boolean): Int =
        ResourcesCompat.getColor(
            resources,
            if (isNight) com.solviria.app.core.R.color.core_color_black_50 else com.solviria.app.core.R.color.core_color_black_40,
            null
        )

    private fun getSubtitleColor(): Int =
        ResourcesCompat.getColor(resources, com.solviria.app.core.R.color.core_color_white_70, null)

    private fun getDeltaX(event: MotionEvent): Float = event.rawX - startY
    private fun getDeltaY(event: MotionEvent): Float = event.rawY - lastX

    private fun onMoreMenuOptionClick() {
        viewModel.onMoreMenuOptionSelected()
    }

    private fun onNotesMenuItemClick() {
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_readerMenu_notesMenuItem")
        onNotesMenuClick()
    }

    private fun onTimerClick() {
        Reader.emitAnalytics(ReaderEvent("Reader_Click_Timer"))
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_readerMenu_timerMenuItem")
        Logger.d(TAG, "更多菜单 - 计时器被点击")
        showTimerDialog()
    }

    private fun onDeleteBookClick() {
        showDeleteBookConfirmDialog()
    }

    private fun onBookInfoClick() {
        showBookInfoDialog()
    }

    protected open suspend fun applyColorMode(colorMode: ColorMode): ColorMode =
        applyColorModeInternal(colorMode)
}
