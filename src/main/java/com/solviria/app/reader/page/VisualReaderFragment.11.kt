package com.solviria.app.reader.page

import android.view.ActionMode
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.aiconversation.AiConversationDialog
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.reader.page.note.SelectionOperateData
import callback.ReaderCallbacks
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.VisualNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import theme.ColorMode
import animation.AnimationState
import event.ReaderEvent
import device.DeviceUtils
import logging.LogUtil

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var barsVisible = false
    private val animationState = AnimationState()
    private var moreMenuDialog: ReaderMoreMenuDialog? = null
    private var isTtsPlaying = false
    private var catalogueDialog: CatalogueDialog? = null
    private var sensitiveCheckResultDialog: SensitiveCheckResultDialog? = null
    private var ttsSpeedPopup: TtsSpeedPopupWindow? = null
    private var voiceSelectPopup: VoiceSelectPopupWindow? = null
    private var decorationJob: Job? = null
    private var bookmarkSyncPending = false
    private var isBookmarkVisible = false
    private var bookmarkSideHidden = false

    fun syncTimerProgress() {
        // Returns silently when there is no TTS view model, timer manager or countdown state.
        val manager = readerViewModel().ttsViewModel()?.timerManager() ?: return
        val state = manager.countdownState()?.value ?: return
        if (!state.isEnabled()) return
        // When the timer is enabled but not counting, the countdown view is left as it is.
        if (state.isCounting()) {
            readerBinding().countdownView.showRemaining(state.remainingTime())
        }
    }

    /**
     * The callback is created on first use and the same instance is returned afterwards.
     */
    private val actionModeCallbackLazy = lazy {
        ActionModeCallback()
    }

    companion object DurationBucket {
        /**
         * Upper bounds are inclusive. For example, 5 gives "(1,5]" and 61 gives ">60". Zero and
         * negative values fall into "(0,1]".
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

    fun showPositionToast(progress: Int, forceShowToast: Boolean) {
        // The countdown and menus are hidden immediately, before the labels load asynchronously.
        readerBinding().countdownView.hide()
        dismissMenus()
        lifecycleScope.launch {
            val pageLabel = loadPageLabel(progress)
            val (chapterTitles, startMarks) = loadPositionLabels(progress)
            // The pull region appears only in READ mode and only when not forced. The page label
            // appears only when forced.
            val showToast = readerViewModel().readingMode().value == ReadingMode.READ && !forceShowToast
            readerBinding().progressionToast.show(
                chapterTitles = chapterTitles,
                startMarks = startMarks,
                pageLabel = pageLabel,
                showPageLabel = forceShowToast,
                showPullRegion = showToast,
                onProgressChanged = {
                    readerViewModel().locatorBeforeSeek()?.let { target ->
                        onBookmarkPullEnd()
                        goToLocator(target, false)
                    }
                },
                onDragEnd = { handleProgressionToastDragEnd() },
                onHidden = {
                    val target = readerViewModel().locatorBeforeSeek()?.also { setPullActive(false) }
                    if (target != null && target.toJSON() != syncedPublicationLocator?.toJSON()) {
                        lifecycleScope.launch {
                            syncLocator(target)
                        }
                    }
                }
            )
        }
    }

    protected open suspend fun loadPositionLabels(progress: Int): Pair<String, String> =
        defaultPositionLabels(progress)

    protected open fun clearNavigatorSelection() {
    }

    protected open fun onAfterNavigate() {
    }

    protected fun isTablet(): Boolean {
        return DeviceUtils.isTablet(requireContext())
    }

    protected open suspend fun loadPageCount(): Int = defaultPageCount()

    protected open suspend fun loadPageLabel(progress: Int): String = defaultPageLabel(progress)

    /**
     * 跳转到目标进度。
     * 
     * READ 模式下先设置 JumpTriggerSource.PROGRESS 触发器。
     */
    protected open fun seekToProgress(progress: Int) {
        // 先设置触发器，再执行跳转
        if (readerViewModel().readingMode().value == ReadingMode.READ) {
            // The trigger is set synchronously, so it is already in place when goToLocator runs
            // later in the coroutine. Other reading modes leave the trigger source unchanged.
            readerViewModel().setJumpTriggerSource(JumpTriggerSource.PROGRESS)
        }
        lifecycleScope.launch {
            val positions = readerViewModel().readerState().publication().positionsByReadingOrder()
            // progress is a zero-based index into all positions of the publication, flattened
            // across the reading order. For example, with chapters of 3 and 4 positions, progress
            // 4 is the second position of the second chapter. Any value outside 0..6 there throws
            // IndexOutOfBoundsException inside this coroutine.
            val target = positions.flatten()[progress]
            goToLocator(target)
        }
    }

    protected open fun isCatalogueAvailable(): Boolean = true

    fun setColorModeForNewDialog(colorMode: ColorMode, persistColorMode: Boolean) {
        LogUtil.d("VisualReaderFragment", "setColorModeForNewDialog: 设置颜色模式 = $colorMode")
        val isTablet = isTablet()
        lifecycleScope.launch {
            // 改UI
            applyColorMode(colorMode)
            // 持久化（如果需要）
            if (persistColorMode) {
                // Persisting runs after applyColorMode in the same coroutine, so the UI changes
                // first.
                readerViewModel().updateColorMode(activity, colorMode)
            }
        }
    }

    fun setColorModeForNewDialogOnlyUI(colorMode: ColorMode) {
        // This color is used only in the log line below.
        val readerBackgroundColor = ResourcesCompat.getColor(resources, colorMode.backgroundColorRes(), null)

        applyColorMode(colorMode)

        val headerFooterTextColor = ResourcesCompat.getColor(resources, colorMode.headerFooterTextColorRes(), null)
        readerBinding().tvHeader.setTextColor(headerFooterTextColor)
        readerBinding().tvFooter.setTextColor(headerFooterTextColor)
        LogUtil.d(
            "VisualReaderFragment",
            "setColorModeForNewDialogOnlyUI: colorMode=$colorMode backgroundColor=${
                Integer.toHexString(
                    readerBackgroundColor
                )
            } headerFooterTextColor=${Integer.toHexString(headerFooterTextColor)}"
        )
        hideBookmarkIndicators(headerFooterTextColor)
        // Unlike setColorModeForNewDialog, this always persists the mode.
        readerViewModel().updateColorMode(activity, colorMode)
    }

    fun setPdfColorModeForNewDialog(colorMode: ColorMode) {
        LogUtil.d("VisualReaderFragment", "setPdfColorModeForNewDialog: 设置PDF颜色模式 = $colorMode")
        lifecycleScope.launch {
            applyColorMode(colorMode)
        }
    }

    protected fun consumePendingLocator(locator: Locator) {
        // The pending update is consumed once. The flag is reset before the indicator refresh.
        if (!bookmarkSideHidden) return
        bookmarkSideHidden = false
        updateBookmarkIndicator(locator)
    }

    protected open fun isBookmarkEnabled(): Boolean = true

    protected fun isScrollOverflow(): Boolean {
        val naviView = (currentNavigator() as? OverflowableNavigator)
        // Returns false for navigators that are not overflowable or have no overflow value.
        return naviView?.overflow?.value?.scroll == true
    }

    protected open suspend fun syncLocator(locator: Locator) = defaultSyncLocator(locator)

    protected open fun isBottomMenuAllowed(): Boolean = false

    /**
     * 是否还可以执行后退逻辑：菜单/弹窗等
     */
    fun hasBookmarks(): Boolean {
        val forbidCollapseMenuExt = isMoreMenuShowing()
        // A popup that was never created counts as not showing.
        val isPopUps = (voiceSelectPopup?.isPopupShowing() ?: false) || (ttsSpeedPopup?.isPopupShowing() ?: false)
        return isPopUps || forbidCollapseMenuExt
    }

    protected open fun canNavigateTo(locator: Locator): Boolean = true

    open fun isMoreMenuShowing(): Boolean {
        val dialog = (moreMenuDialog)?.dialog
        val isBottomShow = dialog?.isShowing == true
        LogUtil.d("VisualReaderFragment", "forbidCollapseMenuExt:$isBottomShow")
        return isBottomShow
    }

    protected open fun createNoteContext(): NoteContext? {
        return null
    }

    protected fun navigateTo(locator: Locator, animate: Boolean, isManual: Boolean) {
        LogUtil.d("VisualReaderFragment", "navigatorGo: locator=${locator.toJSON()}, animate=$animate")
        // The intervening flag brackets only the go call. Navigations that are not manual never
        // touch it.
        if (isManual) {
            readerViewModel().interventionTracker()
                .setIntervening(InterventionSource.NAVIGATING, true)
        }
        currentNavigator().go(locator, animate)
        if (isManual) {
            readerViewModel().interventionTracker()
                .setIntervening(InterventionSource.NAVIGATING, false)
        }

    }

    fun getActionModeCallback(): ActionMode.Callback {
        return actionModeCallbackLazy.value
    }

    protected fun notifyTextSelectionMenuHidden() {
        decorationJob?.cancel()
        // Only one delayed release is pending at a time. notifyTextSelectionMenuShown cancels it,
        // so a menu that reappears within the delay keeps its state.
        decorationJob = lifecycleScope.launch {
            // 延迟 200ms 后再释放文本选择菜单状态
            delay(200L)
            setPullActive(false)
            setActiveJob(null)
            LogUtil.d("VisualReaderFragment", "notifyTextSelectionMenuHidden: released")
        }
    }

    protected open fun isAutoHideEnabled(): Boolean = true

    override fun onBackPressed(): Boolean {
        // Short-circuit evaluation: if the speed popup was dismissed, the voice popup is not
        // checked, so one back press closes at most one popup.
        val isPopUps =
            (ttsSpeedPopup?.dismissIfShowing() ?: false) || (voiceSelectPopup?.dismissIfShowing() ?: false)
        return isPopUps
    }

    protected fun showBookmarkResult(
        result: ReaderViewModel.BookmarkActionResult,
        updateIndicator: Boolean
    ) {
        when (result) {
            ReaderViewModel.BookmarkActionResult.ADDED -> ToastUtils.t(com.solviria.app.resource.R.string.reader_str_bookmark_added)
            ReaderViewModel.BookmarkActionResult.DELETED -> ToastUtils.t(com.solviria.app.resource.R.string.reader_str_bookmark_deleted)
            ReaderViewModel.BookmarkActionResult.ADD_UNAVAILABLE -> ToastUtils.t(com.solviria.app.resource.R.string.reader_str_bookmark_add_unavailable)
            // NONE shows no toast, but the indicator is still refreshed if updateIndicator is
            // true.
            ReaderViewModel.BookmarkActionResult.NONE -> {}
        }
        if (updateIndicator) {
            updateBookmarkIndicator()
        }
    }

    protected fun notifyTextSelectionMenuShown() {
        // A hide that is quickly followed by a show must not release the selection state after the
        // menu is visible again.
        decorationJob?.cancel()
        decorationJob = null
        bookmarkSyncPending = true
        isBookmarkVisible = true
        LogUtil.d("VisualReaderFragment", "notifyTextSelectionMenuShown")
    }

    protected open fun onTopMenuMoreClicked() {
        LogUtil.d("VisualReaderFragment", "handleClickTopMenuMoreBtn")
        showMoreMenuPopup()
    }

    protected open fun onReaderReady() {
    }

    protected open fun observeChanges(onChange: () -> Unit) {
    }

    protected suspend fun firstVisibleFullySentenceLocator(): Locator? {
        // Requires the current navigator to be a VisualNavigator; otherwise the cast throws
        // ClassCastException.
        val view = currentNavigator() as VisualNavigator
        return view.firstVisibleFullySentenceLocator()
    }

    protected open fun isProgressBarVisible(): Boolean = true

    open fun handleNavigatorEvent(event: org.readium.r2.navigator.a_2.b_2): Boolean = false

    /**
    显示AI交流弹窗
     */
    protected fun showAiConversationDialog(data: SelectionOperateData) {
        LogUtil.d("VisualReaderFragment", "handleShowAiConversationDialog: 显示AI对话弹窗")
        AnalyticsUtil.trackEvent("rdify_ainvest_askAI")
        val dialog = AiConversationDialog.newInstance()
        dialog.setSelectionData(data)
        dialog.show(childFragmentManager, "ai_conversation_dialog")
    }

    protected fun askAiAboutSelection(
        selectionData: SelectionOperateData,
        hideSelectionUi: () -> Unit
    ) {
        LogUtil.d("VisualReaderFragment", "handleSelectionAiConversation: open dialog with selection")
        showAiConversationDialog(selectionData)
        hideSelectionUi()
        Reader.emitAnalytics(ReaderEvent("Reader_Click_AskAI"))
    }

    protected suspend fun isLocatorVisible(locator: Locator): Boolean {
        // Same precondition as above: the cast throws if the navigator is not a VisualNavigator.
        val view = currentNavigator() as VisualNavigator
        return view.isLocatorVisible(locator)
    }
}
