package com.solviria.app.reader.page

import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import callback.ReaderCallbacks
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.core.utils.IconStyle
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.CountdownUiState
import com.solviria.app.reader.page.uistate.ReaderUiState
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.DeleteConfirmDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.resource.R
import util.holder.ConsumableHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.navigator.Decoration
import org.readium.r2.shared.publication.Locator
import java.util.Locale

@Suppress("DEPRECATION")
abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    companion object {
        private const val TAG = "VisualReaderFragment"

        /**
         * Buckets are closed on the upper bound, so exactly 5 minutes gives "(1,5]" and 7 gives
         * "(5,10]". Zero and negative durations fall into "(0,1]".
         */
        private fun bucketLabel(durationMinutes: Long): String {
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


    inner class NavigatorEventListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean =
            handleNavigatorEvent(event)
    }

    private var catalogueDialog: CatalogueDialog? = null
    private var ttsSpeedPopupWindow: TtsSpeedPopupWindow? = null
    private var voiceSelectPopupWindow: VoiceSelectPopupWindow? = null
    private var contentFragment: Fragment? = null
    private var enterTimeMillis = 0L
    private var lastActiveTimeMillis = 0L
    private var readDurationMillis = 0L
    private var isReadingActive = false
    private var pullThresholdReached = false
    private var dragOffset = 0f
    private var barsVisible = false
    private var bookmarkSideHidden = false
    private var isBookmarkVisible = false
    private var decorationJob: Job? = null
    private var lastNightMode: Boolean? = null
    private var isPullingBookmark = false
    private var sensitiveCheckResultDialog: SensitiveCheckResultDialog? = null
    private var deleteConfirmDialog: DeleteConfirmDialog? = null
    private var searchModule: SearchUiModule? = null

    private enum class BookmarkPullMode {
        ADD, DELETE
    }

    private var bookmarkPullMode = BookmarkPullMode.ADD

    private var dragHandler: PullGestureState? = null
    /**
     * A single listener instance is created on first use and then reused.
     */
    private val bindingLazy: Lazy<NavigatorEventListener> = lazy { NavigatorEventListener() }

    internal fun updateBookmarkIndicator(currentLocator: Locator? = null) {
        // While the bars are visible, the indicators are left exactly as they are.
        if (barsVisible) {
            return
        }
        if (bookmarkSideHidden) {
            binding.ivBookmarkSide.isVisible = false
            binding.ivBookmarkCorner.isVisible = false
            return
        }
        val hasBookmarks = viewModel.bookmarksAt(currentLocator).isNotEmpty()
        // The side icon only appears for non-PDF bookmarks when the content overflows. The corner
        // icon covers every other bookmarked case, so the two are never visible together.
        val showScrollHint =
            hasBookmarks && viewModel.bookmarkType != ReaderBookmarkType.PDF && isScrollOverflow()
        if (!isAutoHideEnabled()) {
            binding.ivBookmarkSide.isVisible = false
            binding.ivBookmarkCorner.isVisible = false
            return
        }
        // Full alpha and zero offset are restored before the corner icon is shown.
        binding.ivBookmarkCorner.imageTintList = ColorStateList.valueOf(getThemeColor(canTurnPage()))
        binding.ivBookmarkCorner.alpha = 1f
        binding.ivBookmarkCorner.translationY = 0f
        binding.ivBookmarkSide.isVisible = showScrollHint
        binding.ivBookmarkCorner.isVisible = hasBookmarks && !showScrollHint
    }

    private fun resetBookmarkPullViews(iconTranslationY: Float, hintTranslationY: Float) {
        // The binding is touched below, so nothing happens before the view exists.
        if (!isViewReady()) {
            return
        }
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.bookmarkPullIconLayout.translationY = iconTranslationY
        binding.bookmarkPullHintLayout.translationY = hintTranslationY
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.tvBookmarkPullTip.alpha = 1f
        // 180° is the below-threshold arrow direction used by updatePullIndicator.
        binding.ivBookmarkPullArrow.rotation = 180f
        binding.vBookmarkPullMask.visibility = View.GONE
        binding.bookmarkPullLayout.visibility = View.GONE
        // The side and corner indicators may have been hidden during the pull, so they are
        // recomputed here.
        updateBookmarkIndicator()
    }

    private fun onVoiceLocaleResult(result: ActivityResult) {
        // A missing extra, or one that is not a Locale, is ignored.
        val locale = result.data?.getSerializableExtra("key_selected_result") as? Locale
        if (locale != null) {
            voiceSelectPopupWindow?.onLocaleSelected(locale)
        }
    }

    private fun onJumpBackStateChanged(state: ReaderUiState) {
        // Leaving READ mode also dismisses the menus, even while jump-back is visible.
        if (state.isVisible && viewModel.readingMode.value == ReadingMode.READ) {
            showJumpBackToast()
        } else {
            dismissMenus()
        }
    }

    private fun onTimerDialogEvent(holder: ConsumableHolder<Unit>?) {
        // The dialog opens only when consume() yields a value.
        if (holder != null && holder.consume() != null) {
            Logger.d(TAG, "收到显示定时器对话框事件")
            showTimerDialog()
        }
    }

    private fun updatePullIndicator(rawHeight: Float) {
        val screenHeight = resources.displayMetrics.heightPixels
        // The pull is capped at a quarter of the screen. For example, a 2400 px tall screen gives
        // a 600 px cap.
        val maxHeight = screenHeight / 4f
        val threshold = dpToPx(requireContext(), 85).toFloat()
        val height = Math.round(calcPullHeight(rawHeight, maxHeight)).toFloat()
        val isNightMode = canTurnPage()
        val readerIconSize = dpToPx(requireContext(), 60)
        val readerBottomMargin = dpToPx(requireContext(), 10)
        // The icon sits just above the content edge and is clamped at the top. At density 3, icon
        // plus margin is 210 px, so a 300 px pull puts it at 90 and a 150 px pull at 0.
        val readerIconY =
            (height - (readerIconSize + readerBottomMargin)).coerceAtLeast(0f)

        // The release action is committed only once the rounded pull reaches 85 dp.
        pullThresholdReached = height >= threshold
        dragOffset = height

        if (isAutoHideEnabled()) {
            binding.ivBookmarkSide.isVisible = false
            binding.ivBookmarkCorner.isVisible = false
        }

        setPullViewHeights(maxHeight.toInt())

        binding.vBookmarkPullMask.visibility = if (height > 0f) View.VISIBLE else View.GONE
        binding.bookmarkPullLayout.visibility = if (height > 0f) View.VISIBLE else View.GONE
        binding.vBookmarkPullMask.setBackgroundColor(getDimColor(isNightMode))
        binding.readerContentLayout.translationY = height

        binding.ivBookmarkPullIndicator.isVisible = true
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.tvBookmarkPullTip.alpha = 1f
        binding.bookmarkPullHintLayout.translationY = readerIconY
        // In DELETE mode the icon stays at the top and only the hint text follows the pull.
        binding.bookmarkPullIconLayout.translationY =
            if (bookmarkPullMode == BookmarkPullMode.ADD) readerIconY else 0f
        binding.ivBookmarkPullArrow.rotation = if (pullThresholdReached) 0f else 180f

        // The colour meaning is swapped between the modes. ADD turns to the theme colour past the
        // threshold, while DELETE fades from it to the subtitle colour.
        val targetColor = when (bookmarkPullMode) {
            BookmarkPullMode.ADD -> {
                if (pullThresholdReached) getThemeColor(isNightMode) else getSubtitleColor()
            }

            BookmarkPullMode.DELETE -> {
                if (pullThresholdReached) getSubtitleColor() else getThemeColor(isNightMode)
            }
        }
        binding.ivBookmarkPullIndicator.imageTintList = ColorStateList.valueOf(targetColor)
        binding.tvBookmarkPullTip.setText(
            if (bookmarkPullMode == BookmarkPullMode.DELETE) {
                if (pullThresholdReached) R.string.reader_str_release_delete_bookmark
                else R.string.reader_str_pull_down_delete_bookmark
            } else {
                if (pullThresholdReached) R.string.reader_str_release_add_bookmark
                else R.string.reader_str_pull_down_add_bookmark
            }
        )

    }

    private fun onVoiceSettingResult(result: ActivityResult) {
        voiceSelectPopupWindow?.onActivityResult(result.resultCode, result.data)
    }

    private fun observeDialogState() {
        viewModel.dialogEvent.observe(viewLifecycleOwner) { holder ->
            holder.consume()?.let { dialogUiState -> showRemindConfirmDialog(dialogUiState) }
        }
    }

    private fun updateCountdownToast(timerUiState: CountdownUiState) {
        Logger.d(
            TAG,
            "updateCountdownToast: isRunning=${timerUiState.isRunning}, remainingTime=${timerUiState.remainingTime}"
        )

        if (timerUiState.isRunning && timerUiState.isToastEnabled) {
            val progressionToastVisible = binding.progressionToast.visibility == View.VISIBLE
            Logger.d(TAG, "ProgressionToast显示状态: $progressionToastVisible")

            // The progression toast takes precedence, so the countdown toast is hidden while it
            // shows.
            if (progressionToastVisible) {
                Logger.d(TAG, "ProgressionToast正在显示，隐藏CountdownToast")
                binding.countdownToast.hide()
            } else {
                Logger.d(TAG, "ProgressionToast未显示，显示CountdownToast: ${timerUiState.remainingTime}")
                binding.countdownToast.show(timerUiState.remainingTime)
            }
        } else {
            Logger.d(TAG, "定时器未运行，隐藏CountdownToast")
            binding.countdownToast.hide()
        }
    }

    private fun applyToastSiblingAlpha(alpha: Float) {
        val toast = binding.progressionToast
        (toast.parent as? ViewGroup)?.children?.forEach { child ->
            if (child != toast) {
                // Skips the assignment when the alpha already matches. The toast itself keeps its
                // own alpha.
                if (child.alpha != alpha) child.alpha = alpha
            }
        }
    }

    private suspend fun loadPageTurnState(scope: CoroutineScope) {
        // Only a DecorableNavigator can take highlights. Any other navigator leaves search results
        // unobserved.
        val readiumNavigator = navigator as? DecorableNavigator ?: return

        // Each new result list redraws all search highlights. A null or empty list yields no
        // decorations, which clears the "search" group.
        viewModel.searchHelper.currentResults.observe(viewLifecycleOwner) { locators ->
            val locator = locators?.firstOrNull()
            val href = locator?.href
            // The ordinal is worked out from the first result only, and every decoration in this
            // batch gets that same value.
            val chapterIndex = locator?.locations?.otherLocations?.get("chapterIndex") as? Number
            // Counts the earlier results that share this hit's chapter (or its href)
            val ordinalInHref = if (locator != null && href != null) {
                if (chapterIndex != null) {
                    val index = chapterIndex.toInt()
                    viewModel.searchHelper.allResults
                        .takeWhile { it !== locator }
                        .count {
                            // When the hit has a chapter index, results are grouped by index
                            // rather than href. Results without an index are never counted.
                            val otherIndex = it.locations.otherLocations["chapterIndex"] as? Number
                            otherIndex != null && otherIndex.toInt() == index
                        }
                } else {
                    viewModel.searchHelper.allResults
                        .takeWhile { it !== locator }
                        .count { it.href == href }
                }
            } else {
                0
            }
            val decorations = locators?.mapIndexed { index, item ->
                Decoration(
                    "search_$index",
                    item,
                    Decoration.Style.Highlight(
                        ResourcesCompat.getColor(
                            resources,
                            com.solviria.app.reader.R.color.reader_color_search_highlight,
                            null
                        )
                    ),
                    mapOf("nativeOrdinalInHref" to ordinalInHref)
                )
            } ?: emptyList()
            // The observer callback is not suspending, so applying the decorations needs its own
            // coroutine.
            lifecycleScope.launch {
                readiumNavigator.applyDecorations(decorations, "search")
            }
        }
    }

    private fun getNavigatorListener(): NavigatorEventListener {
        return bindingLazy.value
    }

    private fun onNotificationPermissionResult(granted: Boolean) {
        if (granted) {
            Logger.d(TAG, "POST_NOTIFICATIONS权限已授予")
        } else {
            Logger.d(TAG, "POST_NOTIFICATIONS权限被拒绝")
        }
    }

    private fun applyStatusBarStyle(isNightMode: Boolean) {
        // Does nothing when not attached to an activity. Night mode uses light icons on both
        // system bars.
        val window = activity ?: return
        val iconStyle = if (isNightMode) IconStyle.Light else IconStyle.Dark
        ViewUtils.setStatusBarIconStyle(window, iconStyle)
        ViewUtils.setNavigationBarIconStyle(window, iconStyle)
    }

    private fun resetSearch() {
        ensureSearchModule()
        searchModule?.showSearchContentDialog()
    }


}
