package com.solviria.app.reader.page

import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.view.MotionEvent
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import bg.ReaderCallbacks
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.ReaderPullContentHostLayout
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.reader.widget.TimerDialog
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import com.solviria.app.resource.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.a_2.a_3
import org.readium.r2.navigator.a_2.b_2
import org.readium.r2.navigator.u_2
import org.readium.r2.shared.util.Language
import pk.ColorMode
import qg.RenameInput
import uj.ReaderEvent

abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null
    protected var voiceSelectPopup: VoiceSelectPopupWindow? = null
    private var moreMenuDialog: ReaderMoreMenuDialog? = null


    private var lastTapTime = 0L
    private var pageIndex = 0
    private var autoTurnJob: Job? = null


    private var isTtsActive = false
    private var lastIsNightMode: Boolean? = null


    private var sessionStartTime: Long = 0L


    private var bookOpenTime: Long = 0L
    private var readingDurationMs: Long = 0L
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    private lateinit var exportLauncher: ActivityResultLauncher<Intent>

    companion object {
        // 阅读时长（分钟）所属的统计区间
        private fun durationBucket(durationMinutes: Long): String {
            // Bucket upper bounds are inclusive. For example, 5 gives "(1,5]", 7 gives "(5,10]"
            // and 61 gives ">60". Zero and negative values fall into "(0,1]".
            return when {
                durationMinutes <= 1L -> "(0,1]"
                durationMinutes <= 5L -> "(1,5]"
                durationMinutes <= 10L -> "(5,10]"
                durationMinutes <= 20L -> "(10,20]"
                durationMinutes <= 30L -> "(20,30]"
                durationMinutes <= 40L -> "(30,40]"
                durationMinutes <= 50L -> "(40,50]"
                durationMinutes <= 60L -> "(50,60]"
                else -> ">60"
            }
        }
    }




    /**
     * 当前的选择菜单
     */
    protected val actionModeCallback by lazy {
        ReaderActionModeCallback()
    }

    private var dismissingPopup = false

    private var animating = false



    private var barsVisible = false
    private var bookmarkSideHidden = false
    private var isBookmarkVisible = false

    private var bookmarkSyncPending = false


    private enum class BookmarkPullMode { ADD, DELETE }

    private var colorMode: ColorMode? = null
    private var bookmarkPullMode: BookmarkPullMode = BookmarkPullMode.ADD


    private var isPlayingHere = false

    private var searchModule: SearchUiModule? = null


    private var catalogueDialog: CatalogueDialog? = null


    private fun ensureSearchModule() {
        // The module is built once, so the canTurnPage() value passed here is fixed at first
        // creation.
        if (searchModule == null) {
            searchModule = SearchUiModule(
                fragment = this,
                binding = binding,
                viewModel = readerViewModel,
                canTurnPage = canTurnPage()
            )
        }
    }

    //region ----------------------- 查找/目录定位 -----------------------

    private fun findCatalogueIndex() {
        lifecycleScope.launch {
            // The cast throws if navigatorFragment is not a u_2.
            val navigator = navigatorFragment as u_2
            readerViewModel.findCatalogueIndex(navigator)
        }
    }

    /**
     * 显示分享书籍进行敏感词检查的结果
     *
     * @param successBooks  敏感词检查已经成功的书籍
     * @param failedBooks   敏感词检查失败的书籍
     */
    private fun showSensitiveCheckResult(
        successBooks: List<ShareBook>,
        failedBooks: List<ShareBook>,
        actionAfterClickShareBtn: ((List<ShareBook>) -> Unit)?
    ) {
        Logger.debug("VisualReaderFragment", "showSensitiveCheckResultDialog")
        // An existing dialog is reused, and the dismiss callback clears the field so the next call
        // builds a new one. The casts require callers to pass ArrayList instances, or a
        // ClassCastException is thrown.
        val sensitiveDialog = sensitiveCheckDialog
            ?: SensitiveCheckResultDialog.newInstance(
                successBooks as ArrayList<ShareBook>,
                failedBooks as ArrayList<ShareBook>
            ).also {
                it.shareCallback = { successList ->
                    actionAfterClickShareBtn?.invoke(successBooks)
                }
                it.onDismissCallback = {
                    sensitiveCheckDialog = null
                }
                sensitiveCheckDialog = it
            }
        // showNow commits the dialog synchronously under the given tag.
        sensitiveDialog.showNow(childFragmentManager, "sensitiveCheckDialog")
    }

    //endregion


    //region ---------------------- TTS --------------------------

    private suspend fun installMissingVoice(language: Language) {
        // Returns without requesting a voice install when the fragment is detached or no TTS view
        // model exists.
        val activity = activity ?: return
        readerViewModel.getTtsViewModel() ?: return
        AndroidTtsEngine.requestInstallVoice(activity)
    }

    private fun onPauseTimerClick(view: View) {
        readerViewModel.getTtsViewModel()?.getTimerManager()?.pauseOrResume()
    }

    private fun onPlayHereClick() {
        Logger.debug("VisualReaderFragment", "onPlayHereClick")
        // INVISIBLE hides the view but keeps its layout space.
        binding.playHereView.visibility = View.INVISIBLE
        playFromCurrentPage()
        Reader.emitAnalytics(ReaderEvent("Reader_Click_PlayHere"))
    }

    //endregion


    //region ----------------------- 计时器 -----------------------

    private fun showTimerPopup() {
        Logger.debug("VisualReaderFragment", "showTimerPopup: 显示定时器弹窗")
        TimerDialog.newInstance().showNow(childFragmentManager, "timer_dialog")
    }

    private fun hideProgressionToastView() {
        binding.playHereView.alpha = 1f
    }

    private fun onProgressButtonClick(view: View) {
        Reader.emitAnalytics(ReaderEvent("Reader_Click_ProgressBtn"))
        readerViewModel.onProgressPanelOpen()
        showProgressPanel()
    }

    //endregion


    //region  ----------------------- 状态监听 -----------------------

    private fun observeReaderState() {
        readerViewModel.jumpLocatorState.observe(viewLifecycleOwner) {
            // take() consumes the event, so a null or false value and repeated delivery do
            // nothing.
            val shouldDismiss = it.take() == true
            if (shouldDismiss) {
                dismissSelectionMenu()
            }
        }
    }

    private fun observeTimerDialogEvent() {
        readerViewModel.timerDialogEvent.observe(viewLifecycleOwner) {
            if (it.take() == true) {
                showTimerPopup()
            }
        }
    }

    private fun cancelAutoTurnJob() {
        autoTurnJob?.cancel()
        autoTurnJob = null
        // Setting the flag makes handlePullTouch intercept touches until the current sequence ends
        // with UP or CANCEL.
        bookmarkSyncPending = true
    }

    /**
     * 是否处于夜间模式
     */
    private fun canTurnPage(): Boolean {
        // Returns false while detached. Otherwise it is true only when the night bits of uiMode
        // equal UI_MODE_NIGHT_YES.
        val context = context ?: return false
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    //endregion


    //region ----------------------- 书签下拉 -----------------------

    private fun setupPullGestureHandler() {
        binding.pullContentHost.setGestureHandler(object : ReaderPullContentHostLayout.GestureHandler {
            override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
                return handlePullTouch(event)
            }

            override fun onTouchEvent(event: MotionEvent): Boolean {
                return handlePullContentTouch(event)
            }
        })
    }

    /**
     * 下拉距离的阻尼计算：超过阈值后按较小比例增长，且不超过 [maxHeight]
     */
    private fun dampedPullDistance(rawHeight: Float, maxHeight: Float): Float {
        // Worked example: a 106dp pull gives offset 100dp, which is past the 85dp threshold, so
        // the distance is 0.88 × 85 + 0.45 × 15 = 74.8 + 6.75 = 81.55dp, then capped at maxHeight.
        // The first 6dp of pull give 0, and both branches meet at 74.8dp, so the curve has no
        // jump.
        val offset = (rawHeight - requireContext().dpToPx(6)).coerceAtLeast(0f)
        val threshold = requireContext().dpToPx(85)
        val distance = if (offset <= threshold) {
            offset * 0.88f
        } else {
            (offset - threshold) * 0.45f + 0.88f * threshold
        }
        return distance.coerceAtMost(maxHeight)
    }

    /**
     * 书签下拉时顶栏的目标位移：添加书签时隐藏顶栏，删除书签时保持原位
     */
    private fun bookmarkPullTargetTranslation(): Float {
        // This is -(60dp + 10dp), so -70dp. It is the same offset startBookmarkPull uses for the
        // top bar.
        val hiddenOffset = -(requireContext().dpToPx(60) + requireContext().dpToPx(10))
        return when (bookmarkPullMode) {
            BookmarkPullMode.ADD -> hiddenOffset
            BookmarkPullMode.DELETE -> 0f
        }
    }

    private fun startBookmarkPull() {
        animating = true
        val hiddenOffset = -(requireContext().dpToPx(60) + requireContext().dpToPx(10))
        // The target is taken before cancelViewAnimations so onBookmarkPullStarted gets it after
        // the 180ms reset of pullContentHost.
        val targetTranslation = bookmarkPullTargetTranslation()
        cancelViewAnimations()
        binding.ivBookmarkCorner.isVisible = false
        binding.ivBookmarkPullIndicator.isVisible = true
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.bookmarkPullContainer.translationY = 0f
        binding.ivBookmarkPullIndicator.imageTintList =
            ColorStateList.valueOf(getThemeColor(canTurnPage()))
        binding.pullContentHost.animate()
            .translationY(0f)
            .setDuration(180)
            .withEndAction {
                onBookmarkPullStarted(targetTranslation, hiddenOffset)
            }
            .start()
        // The top bar slides to the hidden offset in both modes, while the pull content host runs
        // its own 180ms animation.
        binding.topBar.animate().translationY(hiddenOffset).setDuration(180).start()
    }


    private fun setPullViewHeights(targetHeight: Int) {
        val lpO = binding.viewPullSpaceStart.layoutParams
        val targetO = targetHeight
        val targetP = targetHeight
        // Returns early when both heights already match, so no layout params are reassigned and no
        // new layout pass is requested.
        if (lpO.height == targetO && binding.viewPullSpaceEnd.layoutParams.height == targetP) return

        binding.viewPullSpaceStart.layoutParams = lpO.apply { height = targetO }
        binding.viewPullSpaceEnd.layoutParams = binding.viewPullSpaceEnd.layoutParams.apply { height = targetP }
    }


    /**
     * 书签栏显示时拦截本次触摸序列，直到手指抬起或取消
     */
    private fun handlePullTouch(event: MotionEvent): Boolean {
        if (isBookmarkVisible && event.actionMasked == MotionEvent.ACTION_DOWN) {
            bookmarkSyncPending = true
        }
        // This is read before the flag is cleared below, so the closing UP or CANCEL event is
        // still intercepted along with the rest of its sequence.
        val isProcessByChild = isBookmarkVisible || bookmarkSyncPending
        if (isTouchEndAction(event)) {
            bookmarkSyncPending = false
        }
        return isProcessByChild
    }

    //endregion


    //region ----------------------- 书籍操作 -----------------------

    private fun renameBook(
        result: RenameInput,
        bookId: String,
        originalTitle: String
    ) {
        val newTitle = result.text().trim().toString()
        // Titles that are empty after trimming are ignored, so nothing is renamed.
        if (newTitle.isEmpty()) return

        lifecycleScope.launch {
            readerViewModel.renameBook(bookId, newTitle, originalTitle)
        }
    }

    private fun deleteCurrentBook(bookId: String) {
        lifecycleScope.launch {
            readerViewModel.showLoading()
            // A missing provider or repository leaves the result null, and that is reported as a
            // failure. Only Success whose data is true counts as deleted.
            val result = Reader.getBookProvider()?.getBookRepository()?.deleteBooks(listOf(bookId))
            readerViewModel.hideLoading()
            if (result is Result.Success && result.data == true) {
                readerViewModel.showToast(R.string.str_delete_books_success)
                readerViewModel.finishPage()
            } else {
                readerViewModel.showToast(R.string.str_delete_books_failed)
            }
        }
    }

    //endregion


    inner class NavigatorEventListener : a_3 {
        override fun a(event: b_2): Boolean {
            return handleNavigatorEvent(event)
        }
    }
}
