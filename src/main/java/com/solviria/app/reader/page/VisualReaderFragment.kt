package com.solviria.app.reader.page

import analytics.ReaderEvent
import android.content.Intent
import android.content.res.Configuration
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import animation.AnimationState
import callbacks.ReaderCallbacks
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.model.Result
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.share.ShareBook
import com.solviria.app.reader.page.uistate.ContentUiState
import com.solviria.app.reader.utils.extensions.resolveTitle
import com.solviria.app.reader.widget.CatalogueDialog
import com.solviria.app.reader.widget.DeleteConfirmDialog
import com.solviria.app.reader.widget.ReaderMoreMenuDialog
import com.solviria.app.reader.widget.RemindConfirmDialog
import com.solviria.app.reader.widget.SensitiveCheckResultDialog
import com.solviria.app.reader.widget.TtsSpeedPopupWindow
import com.solviria.app.reader.widget.voice.VoiceSelectPopupWindow
import dialog.DialogButton
import dialog.DialogInputState
import dialog.DialogRequest
import dialog.DialogTitle
import dialog.TextValue
import dialog.UiMessage
import emotion.EmotionEnhancementState
import kotlinx.coroutines.Job
import logging.Logger
import org.readium.r2.navigator.DecorableNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.services.positions
import org.readium.r2.shared.publication.services.positionsByReadingOrder
import theme.ColorMode
import com.solviria.app.resource.R as ResR
import android.content.res.ColorStateList
import android.view.MotionEvent
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.extensions.dpToPx
import com.solviria.app.reader.widget.ReaderPullContentHostLayout
import com.solviria.app.reader.widget.TimerDialog
import kotlinx.coroutines.launch
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.r2.navigator.DecorableNavigator.Listener as DecorationEventListener
import org.readium.r2.navigator.DecorableNavigator.OnActivatedEvent
import org.readium.r2.navigator.Navigator
import org.readium.r2.shared.util.Language
import qg.RenameInput
import com.solviria.app.reader.widget.GenerateShareDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import util.holder.ConsumableHolder
import share.GenerateShareState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.solviria.app.core.extensions.collectIn
import com.solviria.app.reader.page.uistate.TimerDialogState
import kotlinx.coroutines.flow.drop
import android.view.ViewGroup
import androidx.activity.result.ActivityResult
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import com.solviria.app.core.utils.IconStyle
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.app.reader.page.bean.ReadingMode
import com.solviria.app.reader.page.uistate.CountdownUiState
import com.solviria.app.reader.page.uistate.ReaderUiState
import org.readium.r2.navigator.Decoration
import java.util.Locale
import androidx.lifecycle.Observer
import org.readium.r2.navigator.OverflowableNavigator
import share.SensitiveCheckState
import com.solviria.app.reader.tts.LocalTtsPreferencesEditor
import com.solviria.app.reader.tts.TtsViewModel
import com.solviria.app.reader.utils.FlowObserver
import kotlinx.coroutines.flow.map
import avatar.AvatarState as PlayState
import android.view.ViewConfiguration
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import com.solviria.app.reader.page.bean.JumpTriggerSource
import com.solviria.app.reader.widget.voice.VoiceAvatar
import com.solviria.app.reader.widget.voice.VoiceAvatarFactory
import kotlinx.coroutines.delay

import org.readium.r2.shared.publication.Link
import selection.TtsSelection
import kotlin.math.abs
import android.content.Context
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.PopupWindow
import android.widget.TextView
import animation.SlideAnimation
import com.solviria.app.core.extensions.linkViews
import org.readium.r2.navigator.VisualNavigator
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.data.cbas.reader.ModeType
import com.solviria.app.reader.widget.TtsBottomMenu
import app.reader.databinding.BaseReaderFragmentBinding
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import android.view.ActionMode
import com.solviria.app.reader.widget.aiconversation.AiConversationDialog
import com.solviria.app.reader.page.note.SelectionOperateData
import device.DeviceUtils
import logging.Logger as LogUtil
import android.os.Bundle
import android.view.KeyEvent
import analytics.AnalyticsEvent
import nightmode.NightModeHelper

import org.readium.r2.shared.ExperimentalReadiumApi
import android.view.Menu
import android.view.MenuItem
import kotlin.Lazy
import org.readium.r2.navigator.input.DragEvent
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.navigator.input.TapEvent
import book.OriginalType
import android.view.ViewPropertyAnimator
import com.solviria.app.reader.tts.MultiRolePanelState

/**
 * Abstract base for the visual reader pages. Most state sits in the private fields below and is
 * shared between the gesture, menu and read-aloud handlers, so a field written by one handler is
 * often read by another. Subclasses implement the abstract content methods. They may also override
 * the open hooks, such as handleNavigatorEvent, createNoteContext, isBottomMenuAllowed and the
 * page-count and label loaders.
 */
abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    companion object {
        private const val VISUAL_READER_FRAGMENT_TAG = "VisualReaderFragment"

        // 背景图片按钮资源到背景图片路径的映射
        private val backgroundImages = mapOf(
            R.drawable.ic_reader_bg_image_btn_white_one to "background/ic_reader_bg_image_white_one.webp",
            R.drawable.ic_reader_bg_image_btn_white_two to "background/ic_reader_bg_image_white_two.webp",
            R.drawable.ic_reader_bg_image_btn_yellow_one to "background/ic_reader_bg_image_yellow_one.webp",
            R.drawable.ic_reader_bg_image_btn_yellow_two to "background/ic_reader_bg_image_yellow_two.webp",
            R.drawable.ic_reader_bg_image_btn_green_one to "background/ic_reader_bg_image_green_one.webp",
            R.drawable.ic_reader_bg_image_btn_green_two to "background/ic_reader_bg_image_green_two.webp",
            R.drawable.ic_reader_bg_image_btn_blue_one to "background/ic_reader_bg_image_blue_one.webp",
            R.drawable.ic_reader_bg_image_btn_blue_two to "background/ic_reader_bg_image_blue_two.webp",
            R.drawable.ic_reader_bg_image_btn_black_one to "background/ic_reader_bg_image_black_one.webp",
            R.drawable.ic_reader_bg_image_btn_black_two to "background/ic_reader_bg_image_black_two.webp"
        )

        /**
         * 阅读时长（分钟）所在区间的标签
         */
        private fun bucketLabel(durationMinutes: Long): String {
            // The branches run in ascending order and each bound is inclusive, so a value lands in
            // the first bucket whose upper bound it does not exceed. Zero and negative minutes
            // fall into "(0,1]", 7 gives "(5,10]", 60 gives "(50,60]" and 61 gives ">60".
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
        // 阅读时长（分钟）所属的统计区间
        private fun durationBucket(durationMinutes: Long): String {
            // Uses the same inclusive upper bounds as bucketLabel. For example, 20 minutes fails
            // the first four tests (1, 5, 10 and then not above 20), so it maps to "(10,20]" and
            // not to "(20,30]".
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
        // Buckets a reading duration in minutes into a range label.
        private fun durationRange(durationMinutes: Long): String = when {
            // Expression-bodied form of the same table. A duration of 45 minutes is above 40 and
            // at most 50, so the result is "(40,50]".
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
        // 获取当前分钟耗时所属的区间
        private fun formatDuration(minutes: Long): String {
            // Here the bounds are Int literals compared against a Long. Kotlin's
            // Long.compareTo(Int) overload handles this, so the buckets match the helpers above.
            // For example, 30 gives "(20,30]".
            return when {
                minutes <= 1 -> "(0,1]"
                minutes <= 5 -> "(1,5]"
                minutes <= 10 -> "(5,10]"
                minutes <= 20 -> "(10,20]"
                minutes <= 30 -> "(20,30]"
                minutes <= 40 -> "(30,40]"
                minutes <= 50 -> "(40,50]"
                minutes <= 60 -> "(50,60]"
                else -> ">60"
            }
        }
        private const val TAG = "VisualReaderFragment"

        /**
         * Duration in milliseconds for the menu slide and pull-reset animations, used by
         * animateMenuHide and MenuVisibilityController.
         */
        private const val PULL_ANIM_DURATION = 180L
        /**
         * Together with PULL_GAP_DP, this sets how far the pull indicator rests above the page
         * while hidden. calcBookmarkPullOffset converts both with dpToPx, adds them and negates
         * the sum.
         */
        private const val PULL_OFFSET_DP = 60
        private const val PULL_GAP_DP = 10

        /**
         * Lets code that holds a fragment reference but not the instance method reach
         * onTtsStateChanged, which refreshes the read-aloud avatar.
         */
        internal fun onTtsStateChanged(model: TtsViewModel, fragment: VisualReaderFragment) =
            fragment.onTtsStateChanged(model)

    }

    /**
     * The open more-menu, set by showMoreMenuPopup. It is cleared in onMoreMenuDismissed, or by
     * dismissPopups when that closes the menu itself. Its dialog's isShowing state stops
     * showMoreMenuPopup from opening a second copy.
     */
    internal var moreMenuDialog: ReaderMoreMenuDialog? = null

    /**
     * Parent job of the more-menu's state and event collectors. Cancelling it stops both when the
     * menu closes or is opened again.
     */
    private var loadingJob: Job? = null

    /**
     * Holds the delayed release started by notifyTextSelectionMenuHidden.
     * notifyTextSelectionMenuShown cancels it, so if the selection menu reappears within the
     * delay, the touch hold is not dropped.
     */
    private var decorationJob: Job? = null

    /**
     * True only while dismissPopups closes the more-menu. This makes onMoreMenuDismissed skip its
     * cleanup and the onUserInteraction call, because dismissPopups clears the same fields and
     * reopens the menu.
     */
    private var dismissingPopup: Boolean = false

    /**
     * startBookmarkPull sets this to true. Claiming a pull in shouldInterceptBookmarkPull, a new
     * ACTION_DOWN and animateMenuHide set it back to false. On ACTION_UP, onReaderPullTouchEvent
     * reads it: if false, the menus are hidden and no bookmark is toggled.
     */
    private var animating: Boolean = false

    /**
     * Direction state of one touch sequence on the content. IDLE means no gesture. PENDING means a
     * down was seen but the direction is not yet known. BOOKMARK_PULL means a downward drag was
     * claimed. HORIZONTAL_PAGING means the gesture is left to the navigator until it ends.
     */
    private enum class BookmarkDragState {
        IDLE,
        PENDING,
        BOOKMARK_PULL,
        HORIZONTAL_PAGING
    }

    /**
     * Chosen on ACTION_DOWN in handleBookmarkTouch: DELETE when the current page already has
     * bookmarks, otherwise ADD. It sets the indicator colours, the tip text and whether the icon
     * follows the finger.
     */
    private enum class BookmarkPullMode {
        ADD,
        DELETE
    }

    /**
     * Null until first set. updateBookmarkIndicator returns early only when this is true, so null
     * and false both let the indicator be drawn.
     */
    private var barsVisible: Boolean? = null

    /**
     * While true, updateBookmarkIndicator hides both bookmark icons. consumePendingLocator clears
     * it when the next locator arrives.
     */
    private var bookmarkSideHidden: Boolean = false

    /**
     * Set by setPullActive and notifyTextSelectionMenuShown when the text selection menu shows or
     * hides. While true, handlePullTouch claims every touch sequence for the child views, so the
     * page keeps the selection.
     */
    private var isBookmarkVisible: Boolean = false

    /**
     * Keeps handlePullTouch claiming touches until the current sequence ends with UP or CANCEL. It
     * covers a sequence that started while the selection hold was still on.
     */
    private var bookmarkSyncPending: Boolean = false

    /**
     * ACTION_DOWN in handleBookmarkTouch stores the raw Y of the down here, and getDeltaY
     * subtracts it from later raw Y values.
     */
    private var lastX = 0f

    /**
     * ACTION_DOWN stores the raw X of the down here, and getDeltaX subtracts it from later raw X
     * values.
     */
    private var startY = 0f

    /**
     * The last damped pull height from updatePullIndicator. It is reset to 0 on a new down and
     * when animateMenuHide runs.
     */
    private var dragOffset = 0f

    /**
     * The pending ReaderChromeNightModeRequest. applyNightMode writes it and setPullState replaces
     * it, while getTtsSettingsPanel reads it in onConfigurationChanged.
     */
    private var dragHandler: ReaderChromeNightModeRequest? = null

    /**
     * The mode last passed to setColorMode, from onConfigurationChanged or applyColorModeInternal.
     */
    private var colorMode: ColorMode? = null

    /**
     * Holds the preserveReaderBackground flag of the last applied night-mode request. isPagingMode
     * returns it, and applyNightMode uses it to skip repeated requests.
     */
    private var isDragging = false

    // 书签拖动状态
    private var bookmarkDragState = BookmarkDragState.IDLE

    /**
     * Read by bookmarkPullTargetTranslation and updatePullIndicator while the finger moves.
     */
    private var bookmarkPullMode: BookmarkPullMode = BookmarkPullMode.ADD

    /**
     * Guards handleVolumeKeyPageTurn: while false, volume keys are not handled here and reach the
     * system.
     */
    private var isPlayingHere: Boolean = false

    /**
     * Holds the slide animations for the top and bottom containers registered in
     * setupToolbarHandlers. MenuVisibilityController walks them to show or hide the bars.
     */
    private val animationState = AnimationState()

    // 敏感检测弹窗
    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null

    // 删除确认弹窗
    private var deleteConfirmDialog: DeleteConfirmDialog? = null

    // 搜索模块
    private var searchModule: SearchUiModule? = null

    /**
     * The most recent locator from the currentLocator collector, written in onLocatorReceived.
     */
    private var lastLocator: Locator? = null

    /**
     * The previous "tts_token" locator. setupTts compares it with the next one to clear that
     * decoration group when the href changes.
     */
    private var pendingLocator: Locator? = null

    // ==================== 目录/Dialog ====================
    private var catalogueDialog: CatalogueDialog? = null

    // 速度控制弹窗
    private var ttsSpeedPopup: TtsSpeedPopupWindow? = null

    /**
     * Created on the first voice click and set to null in onConfigurationChanged, so the next
     * click builds it again with the new configuration's resources.
     */
    protected var voiceSelectPopup: VoiceSelectPopupWindow? = null

    private var hostFragment: Fragment? = null

    private var bookOpenTime: Long = 0L

    /**
     * When the current foreground stretch of non-read-aloud reading began, set in onResume.
     * onPause adds the time since then to the counters and resets this to 0, so a second pause
     * without a resume adds nothing.
     */
    private var lastPageTime: Long = 0L

    /**
     * Sum of the foreground reading stretches counted in onPause. onDestroy divides it by 60000
     * and buckets the result. For example, 754000 ms is 12 minutes, which gives "(10,20]".
     */
    private var pageStartTime: Long = 0L   // 累计阅读时长（毫秒）

    /**
     * Time of the current foreground stretch only. onPause adds to it, logs it and then sets it
     * back to 0.
     */
    private var currentReadingTimeMillis: Long = 0L

    /**
     * Mirrors whether the read-aloud timer's state is Playing. While true, onResume does not start
     * page timing and onPause adds no page time.
     */
    private var isTtsPlaying: Boolean = false

    /**
     * Registered as a field initializer so it exists before the fragment is started, as the
     * Activity Result API requires. It carries the voice-locale picker result back to the voice
     * popup.
     */
    private var intentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        applyVoiceLocaleResult(result)
    }

    /**
     * Returns the result of the screen the voice popup opens through this launcher to the popup's
     * multi-role handler, via forwardVoiceSelectResult.
     */
    private var exportLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        forwardVoiceSelectResult(result)
    }

    /**
     * The notification permission request. The granted flag is only logged.
     */
    private var permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionGranted ->
        onNotificationPermissionResult(permissionGranted)
    }

    /**
     * Sends decoration taps on the "underlines" and "note" groups to handleNavigatorEvent. That
     * method returns false in this class, so subclasses decide whether a tap is consumed.
     */
    inner class NavigatorEventListener : DecorationEventListener {
        override fun onDecorationActivated(event: OnActivatedEvent): Boolean =
            this@VisualReaderFragment.handleNavigatorEvent(event)
    }

    /**
     * Holding a single lazy instance means onDestroyView removes the same listener object that
     * setupObservers added.
     */
    private val navigatorEventListenerLazy: Lazy<NavigatorEventListener> = lazy { NavigatorEventListener() }

    /**
     * getActionModeCallback returns this instance. Its onCreateActionMode returns false, and under
     * ActionMode.Callback that stops the action mode from starting.
     */
    private val actionModeCallbackLazy = lazy {
        ActionModeCallback()
    }

    // 进度条最大值（位置总数减一）
    private var seekBarMax = 0

    private var isEntering = false

    /**
     * 定位切换到不同位置时，清空该分组的装饰
     */
    private suspend fun clearDecorationsIfChanged(
        navigator: DecorableNavigator,
        lastLocator: Locator?,
        currentLocator: Locator?,
        group: String
    ) {
        // Hrefs are compared with safe calls, so two null locators count as the same place and
        // nothing is cleared, while a move from null to any locator clears the group. For example,
        // going from chapter2.xhtml to chapter3.xhtml empties the group before the new decoration
        // is applied.
        if (lastLocator?.href != currentLocator?.href) {
            navigator.applyDecorations(emptyList(), group)
        }
    }

    /**
     * The popup is built once, and only while an activity is attached. Without an activity it
     * stays null and the showAbove call does nothing. The voice popup is dismissed afterwards so
     * only one of the two bottom popups shows.
     */
    private fun onTtsSpeedClick(view: View) {
        Reader.emitAnalytics(ReaderEvent("Reader_Click_Speed"))
        viewModel.onUserInteraction()
        if (ttsSpeedPopup == null) {
            activity?.let { activity ->
                ttsSpeedPopup = TtsSpeedPopupWindow(
                    activity,
                    viewModel,
                    lifecycle,
                    binding.rootContainer
                ) {
                    viewModel.onUserInteraction()
                }
            }
        }
        ttsSpeedPopup?.showAbove(binding.ttsPanel.getBottomDialogAnchorView())
        voiceSelectPopup?.dismissPopup()
    }

    /**
     * Picks the warning for the delete confirmation. When the pre-check succeeds and its first
     * list is not empty, the stronger shared-files hint is used. A failed pre-check, or an empty
     * first list, gives the plain permanent-delete text.
     */
    private fun deleteConfirmMessageRes(
        preCheckResult: Result<Pair<List<ShareBook>, List<ShareBook>>>
    ): Int {
        return if (preCheckResult is Result.Success && preCheckResult.data.first.isNotEmpty()) {
            ResR.string.str_delete_all_share_files_hint
        } else {
            ResR.string.str_permanently_delete_selected_file
        }
    }

    /**
     * Loading ignores the tap, and Unsupported shows a toast. For Available, the flag is flipped
     * and the analytics event names the new state. For example, isEnabled true sets it to false
     * and reports "Reader_Click_ExpressiveOff".
     */
    private fun onEmotionEnhancementClick(dialog: ReaderMoreMenuDialog, uiState: EmotionEnhancementState) {
        Logger.d(dialog.tag.orEmpty(), "onEmotionEnhancementClick: uiState=$uiState")
        when (uiState) {
            is EmotionEnhancementState.Loading -> Unit
            is EmotionEnhancementState.Unsupported ->
                ToastUtils.showShort(ResR.string.str_emotion_enhancement_chinese_fiction_only)
            is EmotionEnhancementState.Available -> {
                val enabled = uiState.isEnabled
                viewModel.ttsViewModel?.setEmotionEnhancementEnabled(!enabled)
                val eventName = if (!enabled) "Reader_Click_ExpressiveOn" else "Reader_Click_ExpressiveOff"
                Reader.emitAnalytics(ReaderEvent(eventName))
            }
        }
    }

    private fun onTtsPreviousClick(view: View) {
        viewModel.onUserInteraction()
        // The "== false" test treats a missing read-aloud model (null) as having a previous item,
        // so the "no previous" toast appears only when playPrevious really returns false.
        val noPrevious = viewModel.ttsViewModel?.playPrevious() == false
        if (noPrevious) {
            viewModel.showToast(UiMessage.Resource(ResR.string.str_no_previous))
        }
        Logger.d(VISUAL_READER_FRAGMENT_TAG, "on tts previous click:$noPrevious")
    }

    /**
     * Returns the mode unchanged. It is a suspend step that applyColorModeInternal and
     * adjustColorMode pass through.
     */
    private suspend fun resolveColorMode(colorMode: ColorMode): ColorMode {
        return colorMode
    }

    /**
     * Stops the running property animations on the chrome views before new ones start, so two
     * animators do not drive the same translation. The toast's pending end action is cleared as
     * well.
     */
    private fun cancelViewAnimations() {
        binding.pageToast.animate().withEndAction(null).cancel()
        binding.topBar.animate().cancel()
        binding.bottomBar.animate().cancel()
        binding.bookmarkView.animate().cancel()
        binding.menuPanel.animate().cancel()
    }

    private fun onTtsNextClick(view: View) {
        viewModel.onUserInteraction()
        // As in onTtsPreviousClick, a null model is not taken as "no next", so no toast is shown.
        val noNext = viewModel.ttsViewModel?.playNext() == false
        if (noNext) {
            viewModel.showToast(UiMessage.Resource(ResR.string.str_no_next))
        }
        Logger.d(VISUAL_READER_FRAGMENT_TAG, "on tts next click:$noNext")
    }

    private fun showRemindConfirmDialog(dialogUiState: ContentUiState) {
        Logger.d(
            VISUAL_READER_FRAGMENT_TAG,
            "showRemindConfirmDialog: 显示提醒转换确认弹窗，tag=" + dialogUiState.tag
        )
        // Reads night mode from the current configuration at the moment the dialog is built, not
        // from the reader's colour mode.
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val dialog = RemindConfirmDialog.newInstance(
            dialogUiState.title,
            dialogUiState.message,
            dialogUiState.confirmText,
            isNightMode
        )
        // Both callbacks on the state are nullable, so a state without them simply closes the
        // dialog.
        dialog.setOnConfirmListener { checked ->
            dialogUiState.onConfirm?.invoke(checked)
        }
        dialog.setOnCancelListener {
            Logger.d(VISUAL_READER_FRAGMENT_TAG, "用户取消了")
            dialogUiState.onCancel?.invoke()
        }
        dialog.show(childFragmentManager, dialogUiState.tag)
    }

    /**
     * Built once like the speed popup. The two launchers are passed in so that results of screens
     * the popup opens come back to this fragment and then to the popup. The speed popup is
     * dismissed so only one bottom popup shows.
     */
    private fun onVoiceSelectClick(view: View) {
        viewModel.onUserInteraction()
        if (voiceSelectPopup == null) {
            activity?.let { activity ->
                voiceSelectPopup = VoiceSelectPopupWindow(
                    activity,
                    viewModel,
                    lifecycle,
                    binding.rootContainer,
                    intentLauncher,
                    exportLauncher
                ) {
                    viewModel.onUserInteraction()
                }
            }
        }
        voiceSelectPopup?.showAbove(binding.ttsPanel.getBottomDialogAnchorView())
        ttsSpeedPopup?.dismissPopup()
    }

    // 当前位置与总位置数的文本
    private suspend fun progressLabels(progress: Int): Pair<String, String> {
        // Both labels are 1-based. With seekBarMax 99 and progress 0, the result is ("1", "100").
        // When seekBarMax is -1 (no positions), the total is coerced from 0 to 1.
        val total = (seekBarMax + 1).coerceAtLeast(1)
        return (progress + 1).toString() to total.toString()
    }

    private fun onPlayPauseClick(isPlaying: Boolean) {
        handlePlayPauseClick(isPlaying)
    }

    /**
     * Returns silently when there is no session, no current book or no book id. The dialog starts
     * with the current title, cannot be cancelled by the dialog itself, accepts one line of at
     * most 40 characters, and on Save passes the input state on to renameBook.
     */
    private fun showRenameBookDialog() {
        val session = Reader.session ?: return
        val book = session.bookRepository?.bookStateFlow?.value ?: return
        val bookId = book.bookId ?: return

        val initialTitle = book.title.orEmpty()
        val initialAuthor = book.author.orEmpty()
        val inputState = DialogInputState()
        viewModel.showDialog(
            DialogRequest.Input(
                title = DialogTitle.default().copy(TextValue.Res(ResR.string.str_rename)),
                content = TextValue.Text(initialTitle),
                hint = TextValue.Res(ResR.string.str_please_enter_the_book_title),
                inputState = inputState,
                confirmButton = DialogButton.confirm().copy(
                    text = TextValue.Res(ResR.string.str_save),
                    onClick = { renameBook(inputState, this, bookId, initialAuthor) },
                ),
                cancelButton = DialogButton.cancel().copy(
                    text = TextValue.Res(ResR.string.str_cancel)
                ),
                cancelable = false,
                maxLength = 40,
                multiline = false,
            )
        )
    }

    private suspend fun computeSeekBarMax(): Int {
        val publication = viewModel.publicationOrEmpty.publication
        // Counts the positions across the reading order, minus one, because the seek bar runs from
        // 0. A publication with 250 positions gives 249, and one with none gives -1.
        return publication.positionsByReadingOrder().flatten().size - 1
    }

    private fun onProgressButtonClick(view: View) {
        Reader.emitAnalytics(ReaderEvent("Reader_Click_ProgressBtn"))
        // The view model is told before the panel appears, so any state it sets is in place when
        // the panel shows.
        viewModel.onProgressPanelOpen()
        showProgressPanel()
    }

    private suspend fun resolveTitleAtProgress(progress: Int): String {
        val publication = viewModel.publicationOrEmpty.publication
        // Precondition: progress must be between 0 and positions().size − 1, otherwise the list
        // index throws.
        return publication.positions()[progress].resolveTitle(publication)
    }

    private var lastTapTime = 0L

    private var pageIndex: Int = 1

    private var autoTurnJob: Job? = null

    private var isTtsActive = false

    private var lastIsNightMode: Boolean? = null

    private var sessionStartTime: Long = 0L

    private var readingDurationMs: Long = 0L

    /**
     * 当前的选择菜单
     */
    protected val actionModeCallback by lazy {
        ReaderActionModeCallback()
    }

    /**
     * Built at most once. The night flag is read from the configuration when the module is
     * created, and later changes reach it through onNightModeChanged in applyNightMode.
     */
    private fun ensureSearchModule() {
        if (searchModule == null) {
            searchModule = SearchUiModule(
                fragment = this,
                binding = binding,
                viewModel = viewModel,
                isNight = canTurnPage()
            )
        }
    }

    //region ----------------------- 查找/目录定位 -----------------------

    private fun findCatalogueIndex() {
        lifecycleScope.launch {
            // The navigator fragment is cast to VisualNavigator without a check, so a navigator of
            // another kind throws here.
            val navigator = navigatorFragment as VisualNavigator
            viewModel.findCatalogueIndex(navigator)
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
        // Reuses the stored dialog when there is one, otherwise builds it. The lists are cast to
        // ArrayList, so callers must pass ArrayLists or the cast throws. The share callback
        // ignores the list the dialog reports and hands on the successBooks captured here.
        // Dismissing the dialog clears the field, so the next result builds a new dialog with the
        // new lists.
        Logger.debug("VisualReaderFragment", "showSensitiveCheckResultDialog")
        val sensitiveDialog = sensitiveCheckDialog
            ?: SensitiveCheckResultDialog.newInstance(
                successBooks as ArrayList<ShareBook>,
                failedBooks as ArrayList<ShareBook>
            ).also {
                it.setShareCallback { successList ->
                    actionAfterClickShareBtn?.invoke(successBooks)
                }
                it.onDismissCallback = {
                    sensitiveCheckDialog = null
                }
                sensitiveCheckDialog = it
            }
        sensitiveDialog.showNow(childFragmentManager, "sensitiveCheckDialog")
    }

    //endregion


    //region ---------------------- TTS --------------------------

    private suspend fun installMissingVoice(language: Language) {
        // Returns without asking when the fragment has no activity or there is no read-aloud
        // model. The language argument is not passed to the install request.
        val activity = activity ?: return
        viewModel.getTtsViewModel() ?: return
        AndroidTtsEngine.requestInstallVoice(activity)
    }

    private fun onPauseTimerClick(view: View) {
        viewModel.getTtsViewModel()?.getTimerManager()?.pauseOrResume()
    }

    private fun onPlayHereClick() {
        Logger.debug("VisualReaderFragment", "onPlayHereClick")
        // INVISIBLE rather than GONE keeps the button's space in the layout, so nearby views do
        // not shift when playback starts.
        binding.playHereView.visibility = View.INVISIBLE
        playFromCurrentPage()
        Reader.emitAnalytics(ReaderEvent("Reader_Click_PlayHere"))
    }

    //endregion


    //region ----------------------- 计时器 -----------------------

    private fun showTimerPopup() {
        Logger.debug("VisualReaderFragment", "showTimerPopup: 显示定时器弹窗")
        // showNow commits the dialog synchronously, so its tag can be looked up right after this
        // call.
        TimerDialog.newInstance().showNow(childFragmentManager, "timer_dialog")
    }

    private fun hideProgressionToastView() {
        binding.playHereView.alpha = 1f
    }

    //endregion


    //region  ----------------------- 状态监听 -----------------------

    private fun observeReaderState() {
        viewModel.jumpLocatorState.observe(viewLifecycleOwner) {
            // take() consumes the event, and the selection menu is dismissed only for a true
            // value.
            val shouldDismiss = it.take() == true
            if (shouldDismiss) {
                dismissSelectionMenu()
            }
        }
    }

    private fun observeTimerDialogEvent() {
        viewModel.timerDialogEvent.observe(viewLifecycleOwner) {
            if (it.take() == true) {
                showTimerPopup()
            }
        }
    }

    /**
     * Setting bookmarkSyncPending makes handlePullTouch claim the next touch sequence until it
     * ends, even when the selection hold is off.
     */
    private fun cancelAutoTurnJob() {
        autoTurnJob?.cancel()
        autoTurnJob = null
        bookmarkSyncPending = true
    }

    /**
     * 是否处于夜间模式
     */
    private fun canTurnPage(): Boolean {
        // Returns false when the fragment is detached, so detached callers are treated as day
        // mode.
        val context = context ?: return false
        return (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }

    //endregion


    //region ----------------------- 书签下拉 -----------------------

    private fun setupPullGestureHandler() {
        // The container asks onInterceptTouchEvent (handlePullTouch) whether the children keep a
        // touch. Touches the container handles itself go to handlePullContentTouch, which drives
        // the bookmark pull.
        binding.contentPullContainer.setGestureHandler(object : ReaderPullContentHostLayout.GestureHandler {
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
        // The first 6 dp of drag are ignored. Up to 85 dp past that, the distance grows at 0.88 of
        // the finger, and beyond that at 0.45. Worked in dp: a 56 dp drag gives offset 50 and a
        // result of 44; a 131 dp drag gives offset 125 and (125−85)×0.45 + 0.88×85 = 18 + 74.8 =
        // 92.8, which is then capped at maxHeight.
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
        // ADD moves the indicator up to the hidden offset with the top bar, while DELETE leaves it
        // at 0 so it stays in view from the start.
        val hiddenOffset = -(requireContext().dpToPx(60) + requireContext().dpToPx(10))
        return when (bookmarkPullMode) {
            BookmarkPullMode.ADD -> hiddenOffset
            BookmarkPullMode.DELETE -> 0f
        }
    }

    /**
     * Sets animating so that a release after this point toggles the bookmark. It swaps the corner
     * icon for the pull indicator tinted in the theme colour and slides the top bar out.
     * onBookmarkPullStarted sets isPulling and fixes the final translations once the content
     * container has settled at 0.
     */
    private fun startBookmarkPull() {
        animating = true
        val hiddenOffset = -(requireContext().dpToPx(60) + requireContext().dpToPx(10))
        val targetTranslation = bookmarkPullTargetTranslation()
        cancelViewAnimations()
        binding.ivBookmarkCorner.isVisible = false
        binding.ivBookmarkPullIndicator.isVisible = true
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.bookmarkPullContainer.translationY = 0f
        binding.ivBookmarkPullIndicator.imageTintList =
            ColorStateList.valueOf(getThemeColor(canTurnPage()))
        binding.contentPullContainer.animate()
            .translationY(0f)
            .setDuration(180)
            .withEndAction {
                onBookmarkPullStarted(targetTranslation, hiddenOffset)
            }
            .start()
        binding.topBar.animate().translationY(hiddenOffset).setDuration(180).start()
    }

    /**
     * Both spacers get the same height. The early return skips assigning layoutParams when nothing
     * changed, since each assignment makes the view request a new layout on every move event.
     */
    private fun setPullViewHeights(targetHeight: Int) {
        val lpO = binding.viewPullSpaceStart.layoutParams
        val targetO = targetHeight
        val targetP = targetHeight
        if (lpO.height == targetO && binding.viewPullSpaceEnd.layoutParams.height == targetP) return

        binding.viewPullSpaceStart.layoutParams = lpO.apply { height = targetO }
        binding.viewPullSpaceEnd.layoutParams = binding.viewPullSpaceEnd.layoutParams.apply { height = targetP }
    }

    /**
     * 书签栏显示时拦截本次触摸序列，直到手指抬起或取消
     */
    private fun handlePullTouch(event: MotionEvent): Boolean {
        // A down while the selection hold is on also sets the pending flag, so the whole sequence
        // stays claimed even if the hold is released mid-gesture. The flag is cleared on UP or
        // CANCEL, after the decision for that event has been made.
        if (isBookmarkVisible && event.actionMasked == MotionEvent.ACTION_DOWN) {
            bookmarkSyncPending = true
        }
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
        // The input is trimmed, and a title that is empty after trimming leaves the book as it is.
        val newTitle = result.text().trim().toString()
        if (newTitle.isEmpty()) return

        lifecycleScope.launch {
            viewModel.renameBook(bookId, newTitle, originalTitle)
        }
    }

    /**
     * The loading indicator covers the repository call. Success needs both a Success result and
     * data equal to true; a null result, when there is no session, shows the failure toast. On
     * success the page is finished.
     */
    private fun deleteCurrentBook(bookId: String) {
        lifecycleScope.launch {
            viewModel.showLoading()
            val result = Reader.getSession()?.bookRepository?.deleteBooks(listOf(bookId))
            viewModel.hideLoading()
            if (result is Result.Success && result.data == true) {
                viewModel.showToast(ResR.string.str_delete_books_success)
                viewModel.finishPage()
            } else {
                viewModel.showToast(ResR.string.str_delete_books_failed)
            }
        }
    }

    private var pullOffset: Float = 0f

    private var isPulling: Boolean = false

    private var isBarAnimating: Boolean = false

    private var isBookmarkTriggered: Boolean = false

    private var pendingJob: Job? = null

    private var pullGestureState: PullGestureState? = null

    private var lastNightMode: Boolean? = null

    private var isTtsMode: Boolean = false

    private var isFirstLocation: Boolean = false

    private var activityResultLauncher: ActivityResultLauncher<Intent>? = null

    private val lazyDelegate: Lazy<*> = navigatorEventListenerLazy

    inner class DecorationListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            return handleNavigatorEvent(event)
        }
    }

    private fun onGenerateShareDialogEvent(holder: ConsumableHolder<GenerateShareState>) {
        // The holder is read once, so a repeated delivery after a configuration change does
        // nothing.
        val state = holder.getContentIfNotHandled() ?: return
        val fragmentManager = childFragmentManager
        if (state.isShowing) {
            // An open dialog is looked up by tag and updated in place, so new states do not stack
            // a second share dialog.
            val dialog = fragmentManager.findFragmentByTag("generate_share_dialog") as? GenerateShareDialog
            if (dialog == null) {
                Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog == null\uff0cvalue=$state")
                val isNightMode = (resources.configuration.uiMode and 0x30) == 32
                GenerateShareDialog.show(fragmentManager, state, isNightMode)
            } else {
                Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog update\uff0cvalue=$state")
                dialog.update(state)
            }
        } else {
            Logger.d("VisualReaderFragment", "showGenerateShareDialogUiEvent dialog dismiss\uff0cvalue=$state")
            GenerateShareDialog.dismiss(fragmentManager)
        }
    }

    private fun restorePullState(topBarTranslation: Float, indicatorTranslation: Float) {
        // Runs from animation callbacks that may arrive after the view is gone, so the guard
        // avoids touching binding then.
        if (!isViewReady()) {
            return
        }
        isPulling = false
        pullOffset = 0f
        binding.headerLayout.alpha = 1f
        binding.topBarLayout.translationY = topBarTranslation
        binding.bookmarkPullHint.alpha = 1f
        binding.bookmarkPullLayout.translationY = indicatorTranslation
        binding.bookmarkPullArrow.rotation = 180f
        binding.pullStateIcon.visibility = View.GONE
        binding.pullStateText.visibility = View.GONE
        refreshBookmarkState()
    }

    private suspend fun setupHighlights(scope: CoroutineScope) {
        // Runs only when isBottomMenuAllowed is true, which is false in this class, so subclasses
        // turn it on. Each emission replaces the whole "highlights" or "search" group, and
        // launchIn ties the collectors to the scope passed in.
        if (isBottomMenuAllowed()) {
            (navigator as? DecorableNavigator)?.let { navigator ->
                viewModel.highlightDecorations
                    .onEach { navigator.applyDecorations(it, "highlights") }
                    .launchIn(scope)
            }
            (navigator as? DecorableNavigator)?.let { navigator ->
                viewModel.searchDecorations
                    .onEach { navigator.applyDecorations(it, "search") }
                    .launchIn(scope)
            }
        }
    }

    private suspend fun syncCurrentPageInfoText(locator: Locator) {
        val publication = viewModel.readerData.publication
        val size = publication.positions().size
        // A missing position, or one below 1, is shown as page "1". For example, null gives "1"
        // and 0 gives "1".
        val pageText = (locator.locations.position ?: 1).coerceAtLeast(1).toString()
        viewModel.updatePageInfo(pageText, size, locator)
    }

    /**
     * Resets isPulling and pullOffset first so a new move cannot draw on a view that is sliding
     * back. The content slides to 0 while the indicator and top bar go to their hidden offsets and
     * the header fades. When the content slide ends, resetPullIndicators puts the pull views back.
     */
    private fun animatePullReset() {
        isPulling = false
        pullOffset = 0f
        val barOffset = requireContext().dpToPx(60)
        val indicatorOffset = -(requireContext().dpToPx(10) + barOffset)
        val bookmarkOffset = calcBookmarkPullOffset()
        cancelViewAnimations()
        binding.readerContainer.animate().translationY(0f).setDuration(180L)
            .withEndAction { resetPullIndicators(bookmarkOffset, indicatorOffset) }.start()
        binding.bookmarkPullLayout.animate().translationY(indicatorOffset).setDuration(180L).start()
        binding.topBarLayout.animate().translationY(-barOffset).setDuration(180L).start()
        binding.headerLayout.animate().alpha(0f).setDuration(180L).start()
    }

    private fun isGestureInterrupted(event: MotionEvent): Boolean {
        // A second finger going down or up counts as an interruption, the same as UP or CANCEL.
        return event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL ||
            event.actionMasked == MotionEvent.ACTION_POINTER_DOWN || event.actionMasked == MotionEvent.ACTION_POINTER_UP
    }

    /**
     * 实现观察者监听，监听阅读器的时机。
     */
    private fun setupObservers() {
        // 1. 监听阅读进度
        lifecycleScope.launch {
            // currentLocator is a StateFlow, which gives its current value to each new collector,
            // so drop(1) lets only later moves reach onLocatorReceived. This collector is tied to
            // the fragment's lifecycleScope, not the view's.
            navigator.currentLocator
                .drop(1) // 跳过第一次发射的 currentLocator
                .collect { locator ->
                    onLocatorReceived(locator, this)
                }
        }

        // 2. 当可见时执行
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the page-number collector when the view leaves RESUMED and
            // starts it again on the next resume.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                collectWhenResumed()
            }
        }

        // 3. 注册书签集合的监听
        collectIn(viewModel.bookmarks) { applyLocator() }

        // 4. 监听界面状态
        viewModel.messages.observe(viewLifecycleOwner) { message ->
            onReadingModeChanged(message)
        }

        // The book's upload (deep reading uploads a book only on this device) on the upload bar.
        viewModel.uploadStateFlow.observe(viewLifecycleOwner) { binding.bookUploadBar.setState(it) }

        // 监听搜索面板的展开状态
        collectIn(viewModel.searchContentViewModel.isSearchExpanded) { expanded ->
            Logger.log("VisualReaderFragment", "searchState:isSearchExpanded=$expanded")
            // 更新搜索视图的可见性
            when {
                // Expanding the search also removes the progress toast at once. Collapsing it
                // clears the "search_content" highlights.
                expanded -> {
                    // 展开搜索视图
                    searchUi?.setExpanded(true)
                    // 当打开搜索页面时执行
                    onSearchPanelToggle()
                }
                else -> {
                    // 关闭搜索视图（隐藏）
                    searchUi?.setExpanded(false)
                    // 关闭搜索页时执行
                    handlePullRelease()
                }
            }
        }

        (navigator as? DecorableNavigator)?.run {
            // The same listener instance serves both groups, and onDestroyView removes it again.
            addDecorationListener("underlines", navigatorListener)
            addDecorationListener("note", navigatorListener)
        }

        // Each call in this block only registers observers or collectors and returns, so the order
        // matters only for setup. setupTts comes last because of onDidPauseStateChanged.
        viewLifecycleOwner.lifecycleScope.launch {
            collectBookmarkState(viewLifecycleOwner.lifecycleScope)
            collectPageTurnState(viewLifecycleOwner.lifecycleScope)
            onAiDialogDismissed()
            refreshContent()
            onProgressionSettled()
            onCatalogueDismissed()
            onDidPauseStateChanged()
        }

        // Timer dialog requests that come from the timer's own state holder, not from the view
        // model.
        TimerDialogState.events.observe(viewLifecycleOwner) { event ->
            onTimerDialogEvent(event)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // While the view is at least STARTED, the top and bottom bars follow the view model's
            // menu state. Collection stops in the background and picks up the latest value again
            // on return.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // The top menu and the bottom bars follow the reader's menu state.
                viewModel.isMenuExpanded.collect { visibilityController.setVisible(it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A new observer object is built each time the view re-enters STARTED.
                ActionButtonObserver(this@VisualReaderFragment).observeActionButton(this)
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ReadingModeObserver(this@VisualReaderFragment).observe()
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }

        // Only text messages are handled here; they open the footnote popup.
        viewModel.eventChannel.observe(viewLifecycleOwner) { evt ->
            when (evt) {
                is ReaderViewModel.UiMessage.TextMessage -> showFootnotePopup(evt.text)
            }
        }

    }

    private var ttsSpeedPopupWindow: TtsSpeedPopupWindow? = null

    private var voiceSelectPopupWindow: VoiceSelectPopupWindow? = null

    private var contentFragment: Fragment? = null

    private var enterTimeMillis = 0L

    private var lastActiveTimeMillis = 0L

    private var readDurationMillis = 0L

    private var isReadingActive = false

    private var pullThresholdReached = false

    private var isPullingBookmark = false

    private var sensitiveCheckResultDialog: SensitiveCheckResultDialog? = null

    private val bindingLazy: Lazy<NavigatorEventListener> = lazy { NavigatorEventListener() }

    /**
     * Order of the checks: visible bars leave the icons as they are; a hidden side or auto-hide
     * being off hides both icons. Otherwise, a bookmarked page shows the side icon in scroll mode
     * (when the type is not PDF) or the corner icon in paged mode. A page without bookmarks shows
     * neither icon.
     */
    internal fun updateBookmarkIndicator(currentLocator: Locator? = null) {
        if (barsVisible == true) {
            return
        }
        if (bookmarkSideHidden) {
            binding.ivBookmarkSide.isVisible = false
            binding.ivBookmarkCorner.isVisible = false
            return
        }
        val hasBookmarks = viewModel.bookmarksAt(currentLocator).isNotEmpty()
        val showScrollHint =
            hasBookmarks && viewModel.getBookmarkType() != ReaderBookmarkType.PDF && isScrollOverflow()
        if (!isAutoHideEnabled()) {
            binding.ivBookmarkSide.isVisible = false
            binding.ivBookmarkCorner.isVisible = false
            return
        }
        binding.ivBookmarkCorner.imageTintList = ColorStateList.valueOf(getThemeColor(canTurnPage()))
        binding.ivBookmarkCorner.alpha = 1f
        binding.ivBookmarkCorner.translationY = 0f
        binding.ivBookmarkSide.isVisible = showScrollHint
        binding.ivBookmarkCorner.isVisible = hasBookmarks && !showScrollHint
    }

    /**
     * Puts the pull views back to their resting translations, hides the mask and layout, and
     * redraws the bookmark icon for the current page.
     */
    private fun resetBookmarkPullViews(iconTranslationY: Float, hintTranslationY: Float) {
        if (!isViewReady()) {
            return
        }
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.bookmarkPullIconLayout.translationY = iconTranslationY
        binding.bookmarkPullHintLayout.translationY = hintTranslationY
        binding.ivBookmarkPullIndicator.alpha = 1f
        binding.tvBookmarkPullTip.alpha = 1f
        binding.ivBookmarkPullArrow.rotation = 180f
        binding.vBookmarkPullMask.visibility = View.GONE
        binding.bookmarkPullLayout.visibility = View.GONE
        updateBookmarkIndicator()
    }

    private fun onVoiceLocaleResult(result: ActivityResult) {
        // Returns without effect when the result has no Locale under "key_selected_result", for
        // example when the picker was cancelled.
        val locale = result.data?.getSerializableExtra("key_selected_result") as? Locale
        if (locale != null) {
            voiceSelectPopup?.onActivityResult(locale)
        }
    }

    private fun onJumpBackStateChanged(state: ReaderUiState) {
        // The jump-back toast shows only when the state is visible and the reader is in READ mode.
        // Any other case hides it through dismissMenus.
        if (state.isVisible && viewModel.readingMode.value == ReadingMode.READ) {
            showJumpBackToast()
        } else {
            dismissMenus()
        }
    }

    private fun onTimerDialogEvent(holder: ConsumableHolder<Unit>?) {
        // consume() returns null once the event has been handled, so a replayed event does not
        // open the dialog again.
        if (holder != null && holder.consume() != null) {
            Logger.d(TAG, "收到显示定时器对话框事件")
            showTimerDialog()
        }
    }

    private fun updatePullIndicator(rawHeight: Float) {
        // The pull may use up to a quarter of the screen height. On a 2400 px screen that is 600
        // px, and both spacers are set to that. The threshold of 85 dp is compared with the damped
        // height, so with dampedPullDistance the finger has to travel about 114 dp before the
        // release adds or deletes the bookmark.
        val screenHeight = resources.displayMetrics.heightPixels
        val maxHeight = screenHeight / 4f
        val threshold = dpToPx(requireContext(), 85).toFloat()
        val height = Math.round(calcPullHeight(rawHeight, maxHeight)).toFloat()
        val isNightMode = canTurnPage()
        val readerIconSize = dpToPx(requireContext(), 60)
        val readerBottomMargin = dpToPx(requireContext(), 10)
        // The icon and hint sit 70 dp (icon height plus margin) above the pulled edge, clamped at
        // 0. So they stay at the top until the pull is deeper than that.
        val readerIconY =
            (height - (readerIconSize + readerBottomMargin)).coerceAtLeast(0f)

        pullThresholdReached = height >= threshold
        dragOffset = height

        // The resting bookmark icons are hidden while the pull is drawn, so they do not overlap
        // the indicator.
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
        // In DELETE mode the icon stays put and only the hint follows the finger. In ADD mode both
        // move.
        binding.bookmarkPullIconLayout.translationY =
            if (bookmarkPullMode == BookmarkPullMode.ADD) readerIconY else 0f
        // The arrow flips from 180° to 0° once the threshold is passed, to show that releasing now
        // acts.
        binding.ivBookmarkPullArrow.rotation = if (pullThresholdReached) 0f else 180f

        // The colours reverse between modes. ADD turns to the theme colour past the threshold,
        // while DELETE starts in the theme colour and fades to the subtitle colour past it.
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
                if (pullThresholdReached) ResR.string.reader_str_release_delete_bookmark
                else ResR.string.reader_str_pull_down_delete_bookmark
            } else {
                if (pullThresholdReached) ResR.string.reader_str_release_add_bookmark
                else ResR.string.reader_str_pull_down_add_bookmark
            }
        )

    }

    private fun onVoiceSettingResult(result: ActivityResult) {
        // Forwards the result code and data unchanged. The popup decides what a cancelled result
        // means.
        voiceSelectPopup?.onMultiRoleConfigResult(result.resultCode, result.data)
    }

    private fun observeDialogState() {
        // Each dialog state is consumed once, so it opens a single remind dialog even if LiveData
        // delivers it again.
        viewModel.dialogEvent.observe(viewLifecycleOwner) { holder ->
            holder.consume()?.let { dialogUiState -> showRemindConfirmDialog(dialogUiState) }
        }
    }

    private fun updateCountdownToast(timerUiState: CountdownUiState) {
        Logger.d(
            TAG,
            "updateCountdownToast: isRunning=${timerUiState.isRunning}, remainingTime=${timerUiState.remainingTime}"
        )

        // The countdown shows only while the timer runs with its toast enabled. It is also held
        // back while the progress toast is visible, so the two toasts never overlap.
        if (timerUiState.isRunning && timerUiState.isToastEnabled) {
            val progressionToastVisible = binding.progressionToast.visibility == View.VISIBLE
            Logger.d(TAG, "ProgressionToast显示状态: $progressionToastVisible")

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
        // Fades every sibling of the progress toast inside its parent, leaving the toast itself. A
        // value is written only when it differs, so views already at the target alpha are not
        // invalidated again.
        val toast = binding.progressionToast
        (toast.parent as? ViewGroup)?.children?.forEach { child ->
            if (child != toast) {
                if (child.alpha != alpha) child.alpha = alpha
            }
        }
    }

    /**
     * Returns at once when the navigator cannot take decorations. The observer is tied to the
     * view's lifecycle.
     */
    private suspend fun loadPageTurnState(scope: CoroutineScope) {
        val readiumNavigator = navigator as? DecorableNavigator ?: return

        // Each new result list redraws all search highlights. A null or empty list yields no
        // decorations, which clears the "search_content" group.
        viewModel.searchHelper.currentResults.observe(viewLifecycleOwner) { locators ->
            val locator = locators?.firstOrNull()
            val href = locator?.href
            // chapterIndex is read from the locator's otherLocations map. It may be absent or of
            // any Number type, hence the safe cast.
            val chapterIndex = locator?.locations?.otherLocations?.get("chapterIndex") as? Number
            // Counts the earlier results that share this hit's chapter (or its href)
            val ordinalInHref = if (locator != null && href != null) {
                // Counted by identity (!==) up to the current hit. For example, with results
                // [A(ch1), B(ch2), C(ch2), D(ch2)] and D current, A, B and C are scanned and two
                // share chapter 2, giving 2. A hit not found in allResults counts the whole list.
                if (chapterIndex != null) {
                    val index = chapterIndex.toInt()
                    viewModel.searchHelper.allResults
                        .takeWhile { it !== locator }
                        .count {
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
            // Every decoration gets an id by its index ("search_0", "search_1", ...) and the same
            // ordinal, the one computed for the first locator of the list.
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
            // The LiveData callback is not suspending, so applying the decorations needs its own
            // coroutine.
            lifecycleScope.launch {
                readiumNavigator.applyDecorations(decorations, "search_content")
            }
        }
    }

    private fun getNavigatorListener(): NavigatorEventListener {
        // Reads bindingLazy, which is a separate lazy from navigatorEventListenerLazy. So the
        // instance returned here is not the one registered for the "underlines" and "note" groups.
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
        val window = activity ?: return
        // Night mode asks for light status and navigation bar icons on the dark background, and
        // day mode asks for dark icons.
        val iconStyle = if (isNightMode) IconStyle.Light else IconStyle.Dark
        ViewUtils.setStatusBarIconStyle(window, iconStyle)
        ViewUtils.setNavigationBarIconStyle(window, iconStyle)
    }

    private fun resetSearch() {
        // Makes sure the search module exists before the search dialog is shown.
        ensureSearchModule()
        searchModule?.showSearchContentDialog()
    }

    // ==================== LiveData 观察 ====================

    private fun observeViewModel() {

        // 观察分享结果，交给 showSensitiveCheckResult 处理
        viewModel.shareResult.observe(viewLifecycleOwner, Observer(::onShareResult))

    }

    private fun onShareResult(holder: ConsumableHolder<SensitiveCheckState>) {
        // The state is consumed once, so a redelivered result does not open the sensitive-check
        // dialog again.
        val state = holder.getContentIfNotHandled() ?: return
        showSensitiveCheckResult(state.successBooks, state.failedBooks, state.actionAfterClickShareBtn)
    }

    private fun observeBookmarkPresentationMode() {
        // Returns at once when the navigator has no overflow state. In that case the icon is
        // redrawn only by the other triggers.
        val overflowableNavigator = navigator as? OverflowableNavigator ?: return

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                collectBookmarkPresentationMode(overflowableNavigator, this@VisualReaderFragment)
            }
        }
    }

    private fun setupTts() {
        // The two highlight colours are read before the model check, and the decoration callbacks
        // below capture them.
        val highlightColorBackground = resources.getColor(R.color.reader_color_tts_background, null)
        val highlightColorForeground = resources.getColor(R.color.reader_color_tts_foreground, null)
        // Returns without any read-aloud observers when the view model has no read-aloud model.
        val ttsViewModel = viewModel.ttsViewModel ?: return

        // Only the voice list's emptiness is observed. When it is empty, the bottom menu marks
        // read-aloud unavailable, and the avatar is refreshed either way.
        val voicesEmpty = ttsViewModel.voiceListState.map { it.isEmpty() }
        val voicesOwner = viewLifecycleOwner
        voicesOwner.lifecycle.addObserver(FlowObserver(voicesOwner, voicesEmpty) { isEmpty ->
            Logger.d("VisualReaderFragment", "allVoiceList is empty $isEmpty")
            binding.ttsBottomMenu.setAvailable(!isEmpty)
            onTtsStateChanged(ttsViewModel)
        })

        val panelStates = ttsViewModel.panelState
        val panelOwner = viewLifecycleOwner
        panelOwner.lifecycle.addObserver(FlowObserver(panelOwner, panelStates) { state ->
            handleTtsPanel(state)
        })

        val multiRolePanelStates = ttsViewModel.multiRolePanelState
        val multiRolePanelOwner = viewLifecycleOwner
        multiRolePanelOwner.lifecycle.addObserver(FlowObserver(multiRolePanelOwner, multiRolePanelStates) { state ->
            handleMultiRolePanel(state)
        })

        // A new preferences view model is created here, and its editor flow feeds the speed shown
        // on the bottom menu. Only local editors are read.
        val editors = ttsViewModel.createPreferencesViewModel().editor
        val editorOwner = viewLifecycleOwner
        editorOwner.lifecycle.addObserver(FlowObserver(editorOwner, editors) { editor ->
            Logger.d("VisualReaderFragment", "collect voices and speed:" + editor.preferences.speed)
            if (editor is LocalTtsPreferencesEditor) {
                binding.ttsBottomMenu.setSpeed(editor.preferences.speed)
                val voice = editor.voiceFlow.value
                Logger.d("VisualReaderFragment", "collect voices:" + voice?.value)
            }
        })

        val errorEvents = ttsViewModel.errorEvents
        val errorOwner = viewLifecycleOwner
        // Playback errors are only logged. A language event asks the system to install the missing
        // voice data.
        errorOwner.lifecycle.addObserver(FlowObserver(errorOwner, errorEvents) { error ->
            when (error) {
                is TtsViewModel.TtsEvent.ErrorEvent -> {
                    Logger.e("VisualReaderFragment", "tts playback error: ${error.error.message}")
                }

                is TtsViewModel.TtsEvent.LanguageEvent -> {
                    applyLanguage(error.language)
                }

                else -> {
                    Logger.d("VisualReaderFragment", "error  not implement yet")
                }
            }
        })

        val playStates = viewModel.timerManager
        val playStateOwner = viewLifecycleOwner
        playStateOwner.lifecycle.addObserver(FlowObserver(playStateOwner, playStates) { timerPlayState ->
            binding.ttsBottomMenu.setPlaying(timerPlayState)
            Logger.d("VisualReaderFragment", "playState: ${timerPlayState}")
            // Reading-time bookkeeping. Leaving Playing records the time in ttsStartTime. Entering
            // Playing adds the time since then to both curReadingTime and ttsReadingTime and
            // resets ttsStartTime to 0. For example, a pause at 10 s and playback at 25 s add 15 s
            // to each.
            isTtsPlaying = timerPlayState == PlayState.Playing
            if (isTtsPlaying) {
                if (ttsStartTime > 0L) {
                    curReadingTime += System.currentTimeMillis() - ttsStartTime
                    Logger.d("VisualReaderFragment", "playState: isTtsPlaying curReadingTime=${curReadingTime}")
                    ttsReadingTime += System.currentTimeMillis() - ttsStartTime
                    ttsStartTime = 0L
                }
            } else {
                if (ttsStartTime > 0L) {
                    curReadingTime += System.currentTimeMillis() - ttsStartTime
                }
                ttsStartTime = System.currentTimeMillis()
                Logger.d("VisualReaderFragment", "playState: !isTtsPlaying curReadingTime=${curReadingTime}")
            }
            viewModel.updateReadingState()
        })

        // The collector has an empty body. It keeps the content-state flow subscribed while
        // resumed and drops each value.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.getContentState().collect { }
            }
        }

        (navigator as? DecorableNavigator)?.let { navigator ->
            val nextLocators = ttsViewModel.nextLocator
            val tokenOwner = viewLifecycleOwner
            // Clears the "tts_token" group when the href changes, then draws one decoration, or
            // none for a null locator. Only non-null locators are sent to the sync manager.
            tokenOwner.lifecycle.addObserver(FlowObserver(tokenOwner, nextLocators) { locator ->
                handleNavigatorLocator(navigator, pendingLocator, locator, "tts_token")
                pendingLocator = locator
                val d = locator?.let { loc ->
                    Decoration(
                        id = "tts_token",
                        locator = loc,
                        style = Decoration.Style.Highlight(
                            tint = highlightColorForeground,
                            isActive = false,
                        )
                    )
                }
                navigator.applyDecorations(listOfNotNull(d), "tts_token")

                if (locator != null) {
                    viewModel.syncManager.sync(locator)
                }
            })

            val spokenLocators = ttsViewModel.lastSpokenLocator
            val utteranceOwner = viewLifecycleOwner
            // The utterance highlight carries "disableClick", so a tap on it is not treated as a
            // decoration tap.
            utteranceOwner.lifecycle.addObserver(FlowObserver(utteranceOwner, spokenLocators) { locator ->
                Logger.d("VisualReaderFragment", "utteranceHighlight:$locator")
                handleNavigatorLocator(
                    navigator,
                    savedLocator,
                    locator,
                    "tts_utterance"
                )
                savedLocator = locator
                if (locator != null) {
                    val d = Decoration(
                        id = "tts_utterance",
                        locator = locator,
                        style = Decoration.Style.Highlight(
                            tint = highlightColorBackground,
                            isActive = false,
                        ),
                        extras = mapOf(
                            "disableClick" to true
                        )
                    )
                    navigator.applyDecorations(listOf(d), "tts_utterance")
                } else {
                    navigator.applyDecorations(listOf(), "tts_utterance")
                }
                // Syncs on the utterance only while there is no token locator. When token
                // positions are being emitted, the token observer above does the syncing.
                if (locator != null && ttsViewModel.nextLocator.value == null) {
                    viewModel.syncManager.sync(locator)
                }
            })
        }
    }

    /**
     * A hard cast, so a navigator that is not a Fragment throws on first use.
     */
    private val navigatorFragment: Fragment get() = navigator as Fragment

    private fun handlePlayPauseClick(isCurrentPlaying:Boolean){
        // The click is reported and the menu is set to collapse after a delay before the play or
        // pause decision, so this happens even when playback is then skipped.
        Logger.log("VisualReaderFragment", "handleClickPlayPauseBtn: isCurrentPlaying=$isCurrentPlaying")
        viewModel().reportPlayClick()
        viewModel().delayCollapseMenu()
        checkAndHandleTtsPlayPause(isCurrentPlaying)

    }

    private fun observeClearSelectionEvents() {
        // Any event whose content is still present clears the navigator's selection. Clearing is a
        // hook that does nothing in this class.
        viewModel().clearSelectionEvent.observe(viewLifecycleOwner) { event ->
            if (event.peek() != null) {
                Logger.log("VisualReaderFragment", "observeClearSelectionEvent: clearNavigatorSelection")
                clearNavigatorSelection()
            }
        }
    }

    /**
     * The pull is offered only for EPUB and TXT in paged mode, on a page that either has bookmarks
     * or can take one, and while the menu is collapsed. Any failing check returns false.
     */
    private fun canShowBookmarkPull(): Boolean {
        if (viewModel().currentBookmarkType() !in setOf(ReaderBookmarkType.EPUB, ReaderBookmarkType.TXT)) {
            return false
        }

        if (isScrollOverflow()) {
            return false
        }

        if (viewModel().currentPageBookmarks().isEmpty() && !viewModel().canAddBookmark()) {
            return false
        }

        if (viewModel().isMenuExpanded()) {
            return false
        }

        return true
    }

    private fun shouldInterceptBookmarkPull(event: MotionEvent): Boolean {
        // getDeltaX and getDeltaY measure from the raw point stored on ACTION_DOWN, so the deltas
        // are in screen pixels from the gesture's start.
        val deltaX = getDeltaX(event)
        val deltaY = getDeltaY(event)
        val absDeltaX = abs(deltaX)
        val absDeltaY = abs(deltaY)
        // Half the system touch slop, but at least 1 px, so even on a device reporting a slop of 0
        // a perfectly still finger is not taken as a direction.
        val slopThreshold = (ViewConfiguration.get(requireContext()).scaledTouchSlop / 2f).coerceAtLeast(1f)

        Logger.log(
            "VisualReaderFragment",
            "shouldInterceptBookmarkPull: raw=(${event.rawX}, ${event.rawY}), " +
                    "deltaX=$absDeltaX, deltaY=$deltaY, absDeltaY=$absDeltaY, state=$bookmarkDragState"
        )


        if (absDeltaX < slopThreshold && absDeltaY < slopThreshold) {
            return false
        }


        // Downward and at least 5% more vertical than horizontal. For example, dx 10 and dy 12
        // claims the pull (12 > 10.5), while dx 10 and dy 10 matches neither test and stays
        // PENDING.
        if (deltaY > 0 && absDeltaY > absDeltaX * 1.05f) {
            bookmarkDragState = BookmarkDragState.BOOKMARK_PULL

            // Clears animating so that startBookmarkPull, called next through
            // handlePullContentTouch, starts from a known state, and stops chrome animations left
            // from earlier.
            animating = false
            cancelViewAnimations()

            return true
        }

        // Mostly sideways, so paging wins and this gesture no longer looks for a pull until the
        // next down.
        if (absDeltaX > absDeltaY * 1.05f) {
            bookmarkDragState = BookmarkDragState.HORIZONTAL_PAGING

            return false
        }

        return false
    }

    private fun handleBookmarkTouch(event: MotionEvent): Boolean {
        // When the selection hold owns the touch, a pull that was running is wound back and the
        // state is reset, so the selection keeps the gesture.
        if (handlePullTouch(event)) {
            if (bookmarkDragState == BookmarkDragState.BOOKMARK_PULL) {
                animateMenuHide()
            }
            bookmarkDragState = BookmarkDragState.IDLE

            return false
        }

        // A pull is not allowed here, for example because the menu opened mid-gesture, so any
        // running pull is wound back.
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

                // The mode is fixed at the start of the gesture from the page's bookmarks, so it
                // does not change while the finger moves.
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
                    // A gesture already given to paging, or never started, is not claimed.
                    BookmarkDragState.IDLE, BookmarkDragState.HORIZONTAL_PAGING -> return false

                    BookmarkDragState.PENDING -> {
                        if (shouldInterceptBookmarkPull(event)) {
                            return true
                        } else {
                            return false
                        }
                    }

                    BookmarkDragState.BOOKMARK_PULL -> {
                        return true
                    }
                }
            }

            // A claimed pull keeps BOOKMARK_PULL so the release can still be handled. Any other
            // state goes back to IDLE.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (bookmarkDragState != BookmarkDragState.BOOKMARK_PULL) {
                    bookmarkDragState = BookmarkDragState.IDLE
                }
                return false
            }

            // A second finger ends the direction search, but a pull already claimed is left for
            // onReaderPullTouchEvent to cancel.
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
        // The avatar follows the panel's selection. A multi-role plan uses its summary's avatar,
        // with the default smart avatar when there is no summary or no avatar. A single voice
        // shows the selected voice when one is set. None changes nothing.
        val selection = ttsViewModel.panelState.value
        when (selection) {
            is TtsSelection.Plan -> {
                val planSummary = ttsViewModel.getMultiRolePlanSummary(selection.planType, selection.planId)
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

            is TtsSelection.Voice -> ttsViewModel.selectedVoice.value?.let {
                binding().ttsControlView.setAndroidTtsVoice(it)
            }
            TtsSelection.None -> Unit
        }
    }

    internal fun handleOnProgressionToastHidden() {
        // The progress toast has gone: the bottom overlays and sibling views are restored, the
        // view model is told, and the bookmark icon is redrawn for the page reached.
        Logger.log("VisualReaderFragment", "handleOnProgressionToastHidden")
        showBottomOverlays()
        setOverlayAlpha(1.0f)
        viewModel().onProgressionToastHidden()
        refreshReaderState()
    }

    private fun handleOnProgressionToastShown() {
        // The overlays are hidden and the toast's siblings faded to 0, so the toast is the only
        // thing drawn over the page.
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
        // The table of contents is reloaded on each opening, so a dialog built earlier shows the
        // current links.
        viewModel().setLinks(viewModel().getTableOfContents(navigatorFragment as VisualNavigator))
        // The dialog and its listener are built once, and later openings reuse them.
        if (catalogueDialog == null) {
            catalogueDialog = CatalogueDialog(isCatalogueAvailable()).apply {
                setListener(object : CatalogueDialog.Listener {
                    override fun onBookmarkSelected(bookmark: ReaderBookmark) {
                        this@VisualReaderFragment.lifecycleScope.launch {
                            this@VisualReaderFragment.onBookmarkClick(bookmark)
                        }
                    }

                    override fun onChapterSelected(link: Link?) {
                        // A link that resolves to a locator uses goToLocator, which marks the move
                        // as manual. Otherwise the link is followed directly, inside a NAVIGATING
                        // intervention so read-aloud sync does not pull the page back during the
                        // jump.
                        link?.let { selectedLink ->
                            val locator = viewModel().publicationOrEmpty.publication.locatorFromLink(selectedLink)
                            if (locator != null) {
                                viewModel().prepareJumpBackMode(JumpTriggerSource.CATALOG)
                                goToLocator(locator, animated = false)
                            } else {
                                viewModel().prepareJumpBackMode(JumpTriggerSource.CATALOG)
                                viewModel().listenReadSyncManager.setIntervention(
                                    InterventionSource.NAVIGATING,
                                    true
                                )
                                navigator.go(selectedLink, false)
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
        // A catalogue already showing is closed first. dismissNow is synchronous, so the tag is
        // free again when the check below runs, unless the state was saved.
        dismissCatalogueDialog()
        if (childFragmentManager.findFragmentByTag("catalogue") == null) {
            catalogueDialog?.show(childFragmentManager, "catalogue")
        }
    }

    private fun dismissMenus() {
        // Only the jump-back toast is hidden here; other menus stay as they are.
        binding().jumpBackToast.hide()
    }

    private fun showDeleteBookConfirmDialog() {
        // Returns when there is no current book id, so no loading indicator appears.
        val currentBookId =
            Reader.session?.bookRepository?.bookStateFlow?.value?.bookId ?: return
        lifecycleScope.launch {
            viewModel().showLoading()
            val result = Reader.session?.bookRepository?.deletePreCheck(listOf(currentBookId))
            // Waits 200 ms after the pre-check returns before hiding the loading indicator and
            // opening the dialog.
            delay(200)
            viewModel().hideLoading()
            showDeleteConfirmDialog(handleDeleteResult(result)) {
                deleteBook(currentBookId)
            }
        }
    }

    private var pullState = BookmarkDragState.IDLE

    private var isTouchFromBottomBar = false

    private var initialLocator: Locator? = null

    private fun showDeletePreCheckDialog(warningTextRes: Int?, onDelete: () -> Unit) {
        // Refuses when the fragment is not added, its state is saved, or a dialog with this tag
        // already exists, so double taps open one dialog.
        if (!canShowDialog("deletePreCheckDialog")) return
        // The dialog gets empty book lists, and only the warning text tells the user what will be
        // deleted.
        val dialog = DeleteConfirmDialog.newInstance(ArrayList(), ArrayList())
        dialog.setOnConfirmListener { _, _ -> onDelete() }
        dialog.setOnDismissListener { deleteConfirmDialog = null }
        dialog.setWarningText(warningTextRes?.let { TextValue.Res(it) })
        deleteConfirmDialog = dialog
        dialog.showNow(childFragmentManager, "deletePreCheckDialog")
    }

    private fun hidePositionToastImmediately() {
        // The toast is hidden without its animation, and the hidden callback restores the
        // overlays.
        binding.progressionToast.hideImmediately(::onPositionToastHidden)
    }

    private fun onNavigateStart() {
        Logger.debug("VisualReaderFragment", "onNavigateStart")
        // Marks a NAVIGATING intervention for read-aloud sync until onNavigateEnd clears it. The
        // two calls must come in pairs or the intervention stays set.
        viewModel.getListenReadSyncManager().setIntervention(InterventionSource.NAVIGATING, true)
    }

    private fun onNavigateEnd() {
        Logger.debug("VisualReaderFragment", "onNavigateEnd")
        viewModel.getListenReadSyncManager().setIntervention(InterventionSource.NAVIGATING, false)
    }

    private fun onActionInvoked() {
        viewModel.handleAction()
    }

    private fun setupToolbarHandlers() {
        val binding = binding
        // topContainer 向上滑出隐藏
        animationState.add(
            SlideAnimation(binding.topContainer).offsets(
                { -binding.topContainer.height.toFloat() },
                { 0f }
            )
        )
        // bottomContainer 向下滑出隐藏
        animationState.add(
            SlideAnimation(binding.bottomContainer).offsets(
                { binding.bottomContainer.height.toFloat() },
                { 0f }
            )
        )
        linkViews(binding.ttsNavigatorLayout, binding.actionContainer, binding.tvPageNum)
    }

    private fun clearTtsNavigatorAlpha() {
        binding.ttsNavigatorLayout.alpha = 0f
    }

    private fun onReaderPullTouchEvent(event: MotionEvent): Boolean {
        // 仅在书签下拉手势进行中接管触摸事件
        if (pullState != BookmarkDragState.BOOKMARK_PULL) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // An upward drag past the start is clamped to 0, so the pull never goes negative.
                updatePullIndicator(getDeltaY(event).coerceAtLeast(0f))
                return true
            }
            MotionEvent.ACTION_UP -> {
                // animating is false when the pull was wound back mid-gesture, for example by
                // animateMenuHide, so the release only hides the menus.
                val wasEnabled = animating
                pullState = BookmarkDragState.IDLE
                if (!wasEnabled) {
                    animateTopMenuHide()
                    return true
                }
                // Released before the threshold: the pull slides back and no bookmark is toggled.
                if (!pullThresholdReached) {
                    resetBookmarkPull()
                    return true
                }
                // The toggle runs in a coroutine after this method has returned true. ADDED and
                // DELETED slide the pull back and redraw the icon, while unavailable or no change
                // show the result and reset the pull.
                viewLifecycleOwner.lifecycleScope.launch {
                    val action = viewModel.toggleCurrentBookmark(createNoteContext())
                    when (action) {
                        ReaderViewModel.BookmarkActionResult.ADDED -> {
                            showBookmarkResult(action, false)
                            onBookmarkListChanged()
                        }
                        ReaderViewModel.BookmarkActionResult.DELETED -> {
                            showBookmarkResult(action, false)
                            onDeleteBookFinished()
                        }
                        ReaderViewModel.BookmarkActionResult.ADD_UNAVAILABLE,
                        ReaderViewModel.BookmarkActionResult.NONE -> {
                            showBookmarkResult(action, false)
                            resetBookmarkPull()
                        }
                    }
                }
                return true
            }
            MotionEvent.ACTION_POINTER_DOWN,
            MotionEvent.ACTION_POINTER_UP,
            MotionEvent.ACTION_CANCEL -> {
                pullState = BookmarkDragState.IDLE
                animateTopMenuHide()
                return true
            }
        }
        return false
    }

    private fun showFootnotePopup(text: CharSequence) {
        viewLifecycleOwner.lifecycleScope.launch {
            // Failures while building or showing the popup, such as no activity or view being
            // attached, are logged rather than thrown.
            runCatching {
                val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val view = inflater.inflate(R.layout.popup_footnote, null)
                val popupWindow = PopupWindow(
                    view,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                popupWindow.isOutsideTouchable = true
                popupWindow.isFocusable = true
                popupWindow.elevation = 5f
                (view.findViewById<View>(R.id.footnote) as TextView).text = text
                (view.findViewById<View>(R.id.ib_close) as ImageButton).setOnClickListener { popupWindow.dismiss() }
                // Centred over the fragment's view. The close button and outside touches dismiss
                // it.
                popupWindow.showAtLocation(requireView(), Gravity.CENTER, 0, 0)
            }.onFailure { e ->
                Logger.error("VisualReaderFragment", "showFootnotePopup: e=", e)
            }
        }
    }

    private fun applySystemBarColors() {
        val viewBgColor = ResourcesCompat.getColor(resources, R.color.reader_color_view_bg, null)
        activity?.window?.apply {
            statusBarColor = viewBgColor
            navigationBarColor = viewBgColor
            // The contrast-enforcement flags exist on Window only from API 29. Turning them off
            // keeps the system from drawing a scrim over the reader-coloured bars.
            if (Build.VERSION.SDK_INT >= 29) {
                isStatusBarContrastEnforced = false
                isNavigationBarContrastEnforced = false
            }
        }
    }

    private fun applyNightMode(isNightMode: Boolean) {
        // The bar colours are set before the icon style, so the icons match the new colours. Every
        // chrome view, and the search module if one was built, then gets the new night flag.
        applySystemBarColors()
        applyStatusBarStyle(isNightMode)
        binding.apply {
            topMenu.onNightModeChanged(isNightMode)
            ttsNavigatorLayout.onNightModeChanged(isNightMode)
            ttsBottomMenu.onNightModeChanged(isNightMode)
            progressionToast.onNightModeChanged(isNightMode)
            jumpBackToast.onNightModeChanged(isNightMode)
            countdownToast.onNightModeChanged(isNightMode)
            bookUploadBar.onNightModeChanged(isNightMode)
        }
        searchModule?.onNightModeChanged(isNightMode)
    }

    private fun pauseTts() {
        Logger.debug("VisualReaderFragment", "pauseTts")
        viewModel.getTtsViewModel()?.pause()
    }

    private fun initListenReadSync() {
        Logger.debug("VisualReaderFragment", "initListenReadSync")
        val manager = viewModel.getListenReadSyncManager()
        manager.bind(viewLifecycleOwner, object : ListenReadSyncHost {

            // Worked out once when the host object is created: true when this fragment is a
            // PdfReaderFragment.
            override val isPdfReader: Boolean = this@VisualReaderFragment is PdfReaderFragment

            override suspend fun canNavigateTo(locator: Locator): Boolean {
                val navigator = navigator as VisualNavigator
                return navigator.canAutoNavigateTo(locator)
            }

            override suspend fun isLocatorVisible(locator: Locator): Boolean =
                this@VisualReaderFragment.isLocatorVisible(locator)

            override suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean {
                val navigator = navigator as VisualNavigator
                return navigator.scrollTtsLocatorIntoComfortZone(locator)
            }
        })
        // While STARTED, sync is started and playback locators are pushed into the sync manager.
        // When the view stops, the collector is cancelled and then started again on return.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                startListenReadSync()
                initListenReadSync(this@VisualReaderFragment)
                viewModel.ttsPlaybackLocator
                    .collect { locator -> viewModel.getListenReadSyncManager().onTtsLocatorChanged(locator) }
            }
        }
    }

    /** 显示回跳提示，点击后跳回最近一次跳转前的位置 */
    private fun showJumpBackToast() {
        // The click listener is set again on each show. Without a stored jump-back locator the
        // click does nothing; otherwise the toast hides and the reader jumps as a manual move.
        binding.jumpBackToast.setOnJumpBackClick {
            val locator = viewModel.getJumpBackLocator() ?: return@setOnJumpBackClick
            beforeJumpBack()
            gotoLocation(locator, false)
        }
        binding.jumpBackToast.show(onHidden = viewModel::onJumpBackToastDismissed)
    }

    private var menuDragActive = false

    private var pendingNightMode: Boolean? = null

    private var searchVisible = false

    private var searchUiModule: SearchUiModule? = null

    private var lastProgressionToastTime = 0L

    private lateinit var secondaryIntentLauncher: ActivityResultLauncher<Intent>

    protected open fun supportsTtsControls(): Boolean = true

    private fun getTopBarHeight(binding: BaseReaderFragmentBinding): Float = binding.bottomContainer.height.toFloat()

    private fun getDeltaSign(): Float = 0f

    /**
     * True only when the fragment is added, its state is not saved and no child fragment has this
     * tag. A dialog is shown only when this is true.
     */
    private fun isFragmentAbsent(tag: String): Boolean =
        isAdded && !childFragmentManager.isStateSaved && childFragmentManager.findFragmentByTag(tag) == null

    private fun isViewReady(): Boolean = isAdded && view != null

    protected open fun checkAndHandleTtsPlayPause(isCurrentPlaying: Boolean) {
        Logger.d(TAG, "checkAndHandleTtsPlayPause: isCurrentPlaying=$isCurrentPlaying")
        // A paused read-aloud model returns here before play or pause is decided, so the button
        // does nothing in that state.
        if (viewModel.ttsViewModel?.isPaused() == true) {
            Logger.d(TAG, "checkAndHandleTtsPlayPause: skip because tts is waiting")
            return
        }
        if (isCurrentPlaying) {
            pauseTts()
        } else {
            AnalyticsUtil.trackEvent("rdify_ainvest_reader_bottomPlayerBar_play")
            // Playback starts from the first fully visible sentence. When none is found, no
            // playback request is sent.
            lifecycleScope.launch {
                val startLocator = firstVisibleFullySentenceLocator() ?: return@launch
                viewModel.ttsViewModel?.requestPlayback(TtsViewModel.PlaybackStart.ResumeOrStart(startLocator))
            }
        }
    }

    private fun initViews() {
        // The bottom menu is lifted by 25 dp, and the top views are padded by the status bar
        // height, so they clear the system bars.
        ViewUtils.applyBottomOffset(
            binding.ttsBottomMenu.getBindingRooView(),
            dpToPx(requireActivity(), 25)
        )
        ViewUtils.applyStatusBarOffset(binding.topMenu)
        val statusBarHeight = ViewUtils.getStatusBarHeight(requireActivity())
        Logger.d(TAG, "initViews: statusBarHeight=$statusBarHeight")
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
        binding.topMenu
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
                // The back click reports the time and whether the reader was listening or reading,
                // hides the menus so they are not drawn during the exit transition, and finishes
                // the activity.
                AnalyticsUtil.trackEventWithParams(
                    "rdify_ainvest_reader_menucard_backBtn",
                    mapOf(
                        "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
                        "mode" to if (isTtsPlaying) ModeType.LISTENING.value else ModeType.READ.value
                    )
                )
                binding.ttsBottomMenu.visibility = View.GONE
                binding.topMenu.visibility = View.GONE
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
                // A seek commit jumps to the position, counts as user interaction and hides the
                // progress toast.
                override fun onStartProgress(progress: Int) {
                    seekToProgress(progress)
                    viewModel.onUserInteraction()
                    hideProgressToast()
                }

                // While the seek bar is dragged in READ mode, the jump trigger is set so the place
                // before the seek can be jumped back to. The toast then previews the position.
                override fun onProgressPreview(progress: Int) {
                    viewModel.onUserInteraction()
                    if (viewModel.readingMode.value == ReadingMode.READ) {
                        enterSeekPreview()
                    }
                    onReaderSetupDone()
                    showPositionToast(progress, false)
                }

                override fun onProgressChanged2(progress: Int, forceShowToast: Boolean, fromUser: Boolean) {
                    Logger.d(TAG, "onSeekbarProgress change:$forceShowToast")
                    // A change counts as interaction only when the user caused it or the toast is
                    // forced. Either way the toast is refreshed.
                    if (forceShowToast || fromUser) viewModel.onUserInteraction()
                    showPositionToast(progress, forceShowToast)
                }
            })
        // The page count is loaded once here and again through launchViewScopedInit when
        // observeChanges fires; the seek bar's range follows it.
        lifecycleScope.launch {
            pageCount = loadPageCount()
            binding.ttsBottomMenu.setMaxPageSize(pageCount)
        }
        observeChanges { launchViewScopedInit() }
        binding.ttsNavigatorView.onGoBackClick = { onGoBackClick() }
        binding.ttsNavigatorView.onPlayHereClick = { onPlayHereClick() }
        binding.countdownToast.setOnClickListener { onStopTimerClick(it) }
        setupToolbarHandlers()
    }

    // Closes the catalogue and more-menu popups and reopens the ones that were showing.
    private fun dismissPopups() {
        // Does nothing once the state is saved, since dismissNow would then throw.
        if (childFragmentManager.isStateSaved) return
        val catalogueDialog = (childFragmentManager.findFragmentByTag("catalogue") as? CatalogueDialog)
            ?.takeIf { it.dialog?.isShowing == true }
        // Which popups were open is recorded before they close. The ones that were open are
        // reopened at the end, rebuilt with the current configuration's resources.
        val moreMenuDialog = moreMenuDialog?.takeIf { it.dialog?.isShowing == true }
        if (catalogueDialog != null) {
            catalogueDialog.dismissNow()
        }
        this.catalogueDialog = null

        if (moreMenuDialog != null) {
            // dismissingPopup stops the dismiss listener from running onMoreMenuDismissed's
            // cleanup while this method closes the menu and clears the job itself.
            dismissingPopup = true
            loadingJob?.cancel()
            loadingJob = null
            moreMenuDialog.dismissNow()
            this.moreMenuDialog = null
            dismissingPopup = false
        }

        if (catalogueDialog != null) {
            showCatalogueDialog()
        }
        if (moreMenuDialog != null) {
            showMoreMenuPopup()
        }
    }

    private fun playFromTargetLocator(targetLocator: Locator) {
        Logger.d(TAG, "playFromTargetLocator")
        viewModel.playFromLocator(targetLocator)
    }

    private fun animateMenuHide() {
        // Marks the bars hidden and winds the pull back. The content returns to 0 while the toast
        // and overlay frames slide to their hidden offsets. onMenuAnimationEnd then puts the views
        // back once the content has settled.
        barsVisible = false
        animating = false
        dragOffset = 0f;
        val slideY = dpToPx(requireContext(), PULL_OFFSET_DP)
        val pullY = -(slideY + dpToPx(requireContext(), PULL_GAP_DP))
        val targetY = calcBookmarkPullOffset()
        cancelViewAnimations()
        binding.contentPullContainer.animate()
            .translationY(0f)
            .setDuration(PULL_ANIM_DURATION)
            .withEndAction { onMenuAnimationEnd(targetY, pullY) }
            .start()
        binding.toastFrame.animate().translationY(pullY).setDuration(PULL_ANIM_DURATION).start()
        binding.overlayFrame.animate().translationY(targetY).setDuration(PULL_ANIM_DURATION).start()
    }

    private fun onMenuAnimationEnd(targetY: Float, pullY: Float) {
        // Runs after an animation and may arrive when the view is gone, hence the guard.
        if (!isViewReady()) return
        binding.searchIcon.alpha = 1f;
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
        // Skipped while dismissPopups is closing the menu, since that method does the same cleanup
        // and reopens it.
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

    /**
     * Theme accent colour in its night or day variant, used for the bookmark icons and the pull
     * indicator.
     */
    private fun getThemeColor(isNight: Boolean): Int =
        ResourcesCompat.getColor(
            resources,
            if (isNight) com.solviria.app.core.R.color.core_color_752BDA else com.solviria.app.core.R.color.core_color_8731ff,
            null
        )

    /**
     * Dim colour for the mask behind the pull, darker in night mode.
     */
    private fun getDimColor(isNight: Boolean): Int =
        ResourcesCompat.getColor(
            resources,
            if (isNight) com.solviria.app.core.R.color.core_color_black_50 else com.solviria.app.core.R.color.core_color_black_40,
            null
        )

    private fun getSubtitleColor(): Int =
        ResourcesCompat.getColor(resources, com.solviria.app.core.R.color.core_color_white_70, null)

    /**
     * Raw X of the event minus the raw X stored on ACTION_DOWN.
     */
    private fun getDeltaX(event: MotionEvent): Float = event.rawX - startY

    /**
     * Raw Y of the event minus the raw Y stored on ACTION_DOWN. A positive value means the finger
     * moved down.
     */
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

    protected open fun applyColorMode(colorMode: ColorMode) {
        // Runs in a coroutine, so the colours are applied after this call returns.
        lifecycleScope.launch { applyColorModeInternal(colorMode) }
    }

    fun syncTimerProgress() {
        // Returns when there is no timer manager or the timer is inactive. A timer that is active
        // but not running leaves the countdown view as it is.
        val manager = viewModel.ttsViewModel?.timerManager ?: return
        val state = manager.timerUiState.value
        if (!state.isActive) return
        if (state.isRunning) {
            binding.countdownView.showRemaining(state.remainingTime)
        }
    }

    fun showPositionToast(progress: Int, forceShowToast: Boolean) {
        // The countdown and jump-back toast are hidden first, so the progress toast is the only
        // one on screen.
        binding.countdownView.hide()
        dismissMenus()
        lifecycleScope.launch {
            val pageLabel = loadPageLabel(progress)
            val (chapterTitles, startMarks) = loadPositionLabels(progress)
            // The back button shows in READ mode only when the toast was not forced. Forced
            // toasts, such as those from read-aloud, have no button.
            val showToast = viewModel.readingMode.value == ReadingMode.READ && !forceShowToast
            binding.progressionToast.show(
                position = chapterTitles,
                totalPosition = startMarks,
                chapterTitle = pageLabel,
                forceShowToast = forceShowToast,
                showBackButton = showToast,
                onBackClick = {
                    viewModel.locatorBeforeSeek()?.let { target ->
                        onBookmarkPullEnd()
                        goToLocator(target, false)
                    }
                },
                onShow = { handleProgressionToastDragEnd() },
                onHideComplete = {
                    val target = viewModel.locatorBeforeSeek()?.also { setPullActive(false) }
                    if (target != null && target.toJSON() != syncedPublicationLocator?.toJSON()) {
                        lifecycleScope.launch {
                            syncLocator(target)
                        }
                    }
                }
            )
        }
    }

    /**
     * Hook for the toast's labels; the default is the 1-based position and total from
     * progressLabels.
     */
    protected open suspend fun loadPositionLabels(progress: Int): Pair<String, String> =
        defaultPositionLabels(progress)

    protected open fun clearNavigatorSelection() {
    }

    protected open fun onAfterNavigate() {
    }

    protected fun isTablet(): Boolean {
        return DeviceUtils.isTablet(requireContext())
    }

    internal open suspend fun loadPageCount(): Int = defaultPageCount()

    /**
     * Hook for the toast's chapter title; the default resolves it from the position at progress.
     */
    protected open suspend fun loadPageLabel(progress: Int): String = defaultPageLabel(progress)

    /**
     * 跳转到目标进度。
     * 
     * READ 模式下先设置 JumpTriggerSource.PROGRESS 触发器。
     */
    protected open fun seekToProgress(progress: Int) {
        // 先设置触发器，再执行跳转
        if (viewModel.readingMode.value == ReadingMode.READ) {
            // The trigger is set before the jump so the view model can keep the place left behind.
            viewModel.setJumpTriggerSource(JumpTriggerSource.PROGRESS)
        }
        lifecycleScope.launch {
            val positions = viewModel.readerState().publication().positionsByReadingOrder()
            // Precondition: progress must be within 0..seekBarMax, otherwise the list index
            // throws.
            val target = positions.flatten()[progress]
            goToLocator(target)
        }
    }

    protected open fun isCatalogueAvailable(): Boolean = true

    fun setColorModeForNewDialog(colorMode: ColorMode, persistColorMode: Boolean) {
        LogUtil.d("VisualReaderFragment", "setColorModeForNewDialog: 设置颜色模式 = $colorMode")
        val isTablet = isTablet()
        // The UI is updated first and the mode is then saved only when persistColorMode is true.
        // onCreate passes isProgressBarVisible() for that flag.
        lifecycleScope.launch {
            // 改UI
            applyColorMode(colorMode)
            // 持久化（如果需要）
            if (persistColorMode) {
                viewModel.updateColorMode(activity, colorMode)
            }
        }
    }

    fun setColorModeForNewDialogOnlyUI(colorMode: ColorMode) {
        // Applies the mode's colours to the page, header and footer and re-tints the bookmark
        // icons. It also passes the mode to updateColorMode.
        val readerBackgroundColor = ResourcesCompat.getColor(resources, colorMode.backgroundColorRes, null)

        applyColorMode(colorMode)

        val headerFooterTextColor = ResourcesCompat.getColor(resources, colorMode.headerFooterTextColorRes, null)
        binding.tvHeader.setTextColor(headerFooterTextColor)
        binding.tvFooter.setTextColor(headerFooterTextColor)
        LogUtil.d(
            "VisualReaderFragment",
            "setColorModeForNewDialogOnlyUI: colorMode=$colorMode backgroundColor=${
                Integer.toHexString(
                    readerBackgroundColor
                )
            } headerFooterTextColor=${Integer.toHexString(headerFooterTextColor)}"
        )
        hideBookmarkIndicators(headerFooterTextColor)
        viewModel.updateColorMode(activity, colorMode)
    }

    fun setPdfColorModeForNewDialog(colorMode: ColorMode) {
        LogUtil.d("VisualReaderFragment", "setPdfColorModeForNewDialog: 设置PDF颜色模式 = $colorMode")
        lifecycleScope.launch {
            applyColorMode(colorMode)
        }
    }

    protected fun consumePendingLocator(locator: Locator) {
        // Does nothing unless the side was hidden. Otherwise it clears the flag and redraws the
        // icon for the locator that just arrived.
        if (!bookmarkSideHidden) return
        bookmarkSideHidden = false
        updateBookmarkIndicator(locator)
    }

    protected open fun isBookmarkEnabled(): Boolean = true

    protected fun isScrollOverflow(): Boolean {
        // True only for a navigator that reports overflow with scroll on. Other navigators count
        // as paged.
        val naviView = (navigator as? OverflowableNavigator)
        return naviView?.overflow?.value?.scroll == true
    }

    internal open suspend fun syncLocator(locator: Locator) = defaultSyncLocator(locator)

    protected open fun isBottomMenuAllowed(): Boolean = false

    /**
     * 是否还可以执行后退逻辑：菜单/弹窗等
     */
    fun hasBookmarks(): Boolean {
        // True when the more-menu or either bottom popup is showing, which tells callers that back
        // has something to close.
        val forbidCollapseMenuExt = isMoreMenuShowing()
        val isPopUps = (voiceSelectPopup?.isPopupShowing() ?: false) || (ttsSpeedPopup?.isPopupShowing() ?: false)
        return isPopUps || forbidCollapseMenuExt
    }

    internal open fun canNavigateTo(locator: Locator): Boolean = true

    open fun isMoreMenuShowing(): Boolean {
        val dialog = (moreMenuDialog)?.dialog
        val isBottomShow = dialog?.isShowing == true
        LogUtil.d("VisualReaderFragment", "forbidCollapseMenuExt:$isBottomShow")
        return isBottomShow
    }

    internal open fun createNoteContext(): NoteContext? {
        return null
    }

    internal fun navigateTo(locator: Locator, animate: Boolean, isManual: Boolean) {
        // A manual move is wrapped in a NAVIGATING intervention, so read-aloud sync does not undo
        // it. Automatic moves, such as playFromCurrentPage, pass false and skip the wrapping.
        LogUtil.d("VisualReaderFragment", "navigatorGo: locator=${locator.toJSON()}, animate=$animate")
        if (isManual) {
            viewModel.interventionTracker()
                .setIntervening(InterventionSource.NAVIGATING, true)
        }
        navigator.go(locator, animate)
        if (isManual) {
            viewModel.interventionTracker()
                .setIntervening(InterventionSource.NAVIGATING, false)
        }

    }

    fun getActionModeCallback(): ActionMode.Callback {
        return actionModeCallbackLazy.value
    }

    protected fun notifyTextSelectionMenuHidden() {
        // The release is delayed 200 ms and the previous pending release is cancelled, so a
        // selection menu that reopens at once keeps the hold.
        decorationJob?.cancel()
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
        // The speed popup is asked first. Because of the || short-circuit, the voice popup is
        // asked only when the speed popup was not showing, so one back closes one popup.
        val isPopUps =
            (ttsSpeedPopup?.dismissIfShowing() ?: false) || (voiceSelectPopup?.dismissIfShowing() ?: false)
        return isPopUps
    }

    protected fun showBookmarkResult(
        result: ReaderViewModel.BookmarkActionResult,
        updateIndicator: Boolean
    ) {
        // Each result shows its own toast, and NONE shows nothing. The icon is redrawn only when
        // the caller asks, since the pull path redraws it itself.
        when (result) {
            ReaderViewModel.BookmarkActionResult.ADDED -> ToastUtils.showShort(com.solviria.app.resource.R.string.reader_str_bookmark_added)
            ReaderViewModel.BookmarkActionResult.DELETED -> ToastUtils.showShort(com.solviria.app.resource.R.string.reader_str_bookmark_deleted)
            ReaderViewModel.BookmarkActionResult.ADD_UNAVAILABLE -> ToastUtils.showShort(com.solviria.app.resource.R.string.reader_str_bookmark_add_unavailable)
            ReaderViewModel.BookmarkActionResult.NONE -> {}
        }
        if (updateIndicator) {
            updateBookmarkIndicator()
        }
    }

    protected fun notifyTextSelectionMenuShown() {
        // Cancels a pending release and sets the hold at once, so the next touch sequence goes to
        // the selection.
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

    internal suspend fun firstVisibleFullySentenceLocator(): Locator? {
        // Hard cast to VisualNavigator. Returns null when no sentence is fully visible.
        val view = navigator as VisualNavigator
        return view.firstVisibleFullySentenceLocator()
    }

    protected open fun isProgressBarVisible(): Boolean = true

    open fun handleNavigatorEvent(event: OnActivatedEvent): Boolean = false

    /**
    显示AI交流弹窗
     */
    protected fun showAiConversationDialog(data: SelectionOperateData) {
        LogUtil.d("VisualReaderFragment", "handleShowAiConversationDialog: 显示AI对话弹窗")
        AnalyticsUtil.trackEvent("rdify_ainvest_askAI")
        val dialog = AiConversationDialog.create5()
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
        val view = navigator as VisualNavigator
        return view.isLocatorVisible(locator)
    }

    private var targetLocator: Locator? = null

    private lateinit var activityLauncher: ActivityResultLauncher<Intent>

    private lateinit var secondaryActivityLauncher: ActivityResultLauncher<Intent>

    fun handleVolumeKeyPageTurn(event: KeyEvent): Boolean {
        // Returns false, leaving the key to the system, unless playback here is on and the voice
        // popup is closed. Keys other than volume up and down also return false.
        if (!isPlayingHere) return false
        if (voiceSelectPopup?.isShowing() == true) return false
        val isDown = when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> false
            KeyEvent.KEYCODE_VOLUME_DOWN -> true
            else -> return false
        }
        // Only the first down turns a page, so holding a volume key turns one page and not one per
        // repeat.
        if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val visualNavigator = navigator as? VisualNavigator ?: return false
            onAfterNavigate()
            lifecycleScope.launch {
                // 音量下键翻到下一页，音量上键翻到上一页
                if (isDown) visualNavigator.goForward() else visualNavigator.goBackward()
            }
        }
        // Down and up are both consumed for the volume keys, so the system does not change the
        // volume on either half of the press.
        return event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_UP
    }

    protected open fun onNightModeApplied(isNight: Boolean) = Unit

    protected open fun onReaderSetupDone() = Unit

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The infix and binds tighter than ==, so the mode is masked before it is compared. Both
        // night values are read before super runs.
        val configurationNightMode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        val targetNightMode = NightModeHelper.isNightPreference(requireContext())
        super.onConfigurationChanged(newConfig)
        lifecycleScope.launch {
            var pullState = getTtsSettingsPanel()
            // A pending request is dropped when its night flag disagrees with the new
            // configuration. When there is no valid request, the stored one is cleared.
            if (pullState != null && pullState.isNight != configurationNightMode) {
                pullState = null
            }
            if (pullState == null) {
                setPullState(null)
            }
            val selectedColorMode = pullState?.selectedColorMode
            // A colour mode chosen in the request wins. Otherwise the view model resolves one from
            // the night preference.
            val colorMode = selectedColorMode ?: viewModel.resolveColorMode(targetNightMode)
            val preserveReaderBackground =
                pullState != null &&
                    selectedColorMode == null &&
                    pullState.preserveReaderBackground
            val isNight = if (preserveReaderBackground) {
                pullState!!.isNight
            } else {
                colorMode.isNight
            }
            val preserveTextColor = pullState?.preserveReaderBackground ?: isPagingMode()
            Logger.info("VisualReaderFragment", "onConfigurationChanged:ColorMode= $colorMode thread=${Thread.currentThread().name}")
            Logger.info("VisualReaderFragment", "onConfigurationChanged:preferenceNightMode=$targetNightMode readerChromeIsDark=$isNight $newConfig")
            // When there is no request and the chrome's current night flag differs, a request is
            // recorded and Reader.setNightMode is called. This pass then ends, and the next
            // configuration change applies it.
            if (pullState == null && isNight != isPageTurnAllowed()) {
                applyNightMode(isNight, colorMode, preserveTextColor)
                return@launch
            }
            // When text colours are not kept, the mode is applied, and the header, footer and
            // bookmark icons are recoloured.
            if (!preserveTextColor) {
                applyColorMode(colorMode)
                setColorModeForNewDialogOnlyUI(colorMode)
            }
            setNightModeStatic(isNight)
            binding.ivAiConversation.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.ic_ai_conversation, null))
            // The popups are dropped so they are rebuilt with new resources, and dismissPopups
            // reopens any open dialogs for the same reason.
            voiceSelectPopup = null
            ttsSpeedPopup = null
            runV4()
            binding.errorBar.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.reader_color_error_bar, null))
            binding.aiProgressLayout.setBackgroundColor(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_bg, null))
            binding.tvAiProgress.setTextColor(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_txt, null))
            binding.ivAiProgress.setColorFilter(ResourcesCompat.getColor(resources, R.color.reader_color_ai_layout_progress_txt, null))
            setColorMode(colorMode)
            setTtsPlaybackState(isNight)
            setTtsActive(preserveTextColor)
            setPullState(null)
            // Subclasses hear of the night change only when the reader background was not kept.
            if (!preserveReaderBackground) {
                onNightModeApplied(targetNightMode)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The colour mode is worked out from the night preference and applied in a coroutine, so
        // it may land after onCreate returns.
        lifecycleScope.launch {
            val targetColorMode = viewModel.resolveColorMode(NightModeHelper.isNightPreference(requireContext()))
            val colorMode = adjustColorMode(targetColorMode)
            Logger.info("VisualReaderFragment", "onCreate:colorMode:$colorMode")
            setColorModeForNewDialog(colorMode, isProgressBarVisible())
            applyColorMode(colorMode)
        }
        Logger.info("VisualReaderFragment", "onCreate VisualReaderFragment")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Returns the root of the binding, which the base class supplies before the view is
        // created.
        return binding.root
    }

    override fun onDestroy() {
        Logger.info("VisualReaderFragment", "阅读页面退出")
        // 阅读结束埋点
        val minutes = pageStartTime / 60000
        val durationRange = bucketLabel(minutes)
        Reader.emitAnalytics(
            AnalyticsEvent(
                eventName = "Reader_Result_ReadingTime",
                eventParams = mapOf(
                    "read_duration_range" to durationRange
                )
            )
        )
        Logger.info("VisualReaderFragment", "Reading time: $minutes minutes ($durationRange)")
        super.onDestroy()
    }

    override fun onDestroyView() {
        // Cancels the delayed release and clears the touch hold and bar state, so a rebuilt view
        // starts free. The listener removed is the instance added in setupObservers.
        decorationJob?.cancel()
        decorationJob = null
        isBookmarkVisible = false
        bookmarkSyncPending = false
        barsVisible = false
        cancelViewAnimations()
        binding.readerGestureLayout.setGestureHandler(null)
        (navigator as? DecorableNavigator)?.removeDecorationListener(navigatorListener)
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // A hidden fragment stops offering menu items, and the options menu is rebuilt to match.
        setMenuVisibility(!hidden)
        requireActivity().invalidateOptionsMenu()
    }

    override fun onPause() {
        super.onPause()
        // A book left while its search bar is up stays at the hit shown (as "Stay here" does).
        if (requireActivity().isFinishing && viewModel.searchContentViewModel.isSearchMode()) viewModel.stayOnCurrentPage()
        lifecycleScope.launch {
            val locator = navigator.currentLocator.value
            // Progress is saved only for a locator the subclass agrees it can navigate to. The
            // check is true in this class.
            if (canNavigateTo(locator)) {
                viewModel.saveProgression(locator)
            }
        }
        Logger.info("VisualReaderFragment","阅读页面回到后台")
        Reader.readingStatManager.pause()
        // 如果不是tts模式 那就记录下时间
        if(!isTtsPlaying && lastPageTime > 0L){
            currentReadingTimeMillis += System.currentTimeMillis() - lastPageTime
            pageStartTime += System.currentTimeMillis() - lastPageTime
            lastPageTime = 0L
        }
        Logger.info("VisualReaderFragment","onPause，curReadingTime=$currentReadingTimeMillis")
        currentReadingTimeMillis = 0L
    }

    override fun onResume() {
        super.onResume()
        Logger.info("VisualReaderFragment","阅读页面回到前台")
        // 记录阅读时间
        val repositories = Reader.session
        val bookId = repositories?.bookRepository?.bookId
            ?.takeIf { it.isNotBlank() }
        // Reading statistics start only for a non-blank book id.
        if (bookId != null) {
            Reader.readingStatManager.startReading(bookId)
        }
        // 只有非tts模式才记录页面开始时间
        if(!isTtsPlaying)
            lastPageTime = System.currentTimeMillis()
        AnalyticsUtil.track(
            "rdify_ainvest_reader",
            mapOf(
                "mode" to "close",
                "name" to viewModel.bookTitle,
                "language" to (viewModel.publicationOrEmpty.publication.metadata.language?.code ?: ""),
                "function" to (if(isTtsPlaying) ModeType.LISTENING.value else ModeType.READ.value),
                "dateTime" to ZonedDateTime.now().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME),
            )
        )

    }

    fun hidePositionToast() {
        binding.progressionToast.hideAfter {
            binding.progressionToast.visibility = View.GONE
        }
    }

    private lateinit var bindRefDialogNoteProgressBinding: Lazy<DialogNoteProgressBinding>

    private lateinit var exportResultLauncher: ActivityResultLauncher<Intent>

    private var isControlsVisible = false

    private var isEpubScrollBookmarkHidden = false

    private var isSliding = false

    private var loadJob: Job? = null

    private var lastColorMode饱和度: Boolean? = null

    private var lastColorMode: ColorMode? = null

    private var catalogDialog: CatalogueDialog? = null

    private var childFragment: Fragment? = null

    private var readerOpenTimestamp: Long = 0

    private var readerPageVisibleTimestamp: Long = 0

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        Logger.d(TAG, "onViewCreated")
        // The navigator is cast to Fragment, OverflowableNavigator and VisualNavigator without
        // checks here, so a subclass's navigator must be all three.
        childFragment = navigator as Fragment
        readerOpenTimestamp = System.currentTimeMillis()
        initViews()
        setupGestureHandler()
        val navigator = navigator as OverflowableNavigator
        // Center taps toggle the menu, and edge taps collapse it and run onAfterNavigate.
        navigator.addInputListener(
            CustomDirectionalNavigationAdapter(
                navigator,
                viewModel,
                onCenterTap = { onNavigatorCenterTap() },
                onPreviousPageTap = { onNavigatorPreviousPageTap() },
                onNextPageTap = { onNavigatorNextPageTap() }
            )
        )
        (navigator as VisualNavigator).addInputListener(object : InputListener {
            override fun onDrag(event: DragEvent): Boolean {
                // Any drag collapses the menu. Start and End wrap the drag in a TOUCH
                // intervention, so read-aloud sync holds off while the finger is down.
                if (event.type == DragEvent.Type.Move) {
                    viewModel.collapse()
                }
                // Mark a touch intervention for the duration of the drag.
                if (event.type == DragEvent.Type.Start) {
                    viewModel.interventionTracker.setIntervening(InterventionSource.TOUCH, true)
                }
                if (event.type == DragEvent.Type.End) {
                    viewModel.interventionTracker.setIntervening(InterventionSource.TOUCH, false)
                }
                return super.onDrag(event)
            }

            override fun onKey(event: org.readium.r2.navigator.input.KeyEvent): Boolean {
                Logger.d(TAG, "onKey")
                return super.onKey(event)
            }

            override fun onLongClick() {
                Logger.d(TAG, "onLongClick")
                onTextSelectionStarted()
                viewModel.collapse()
                Reader.emitAnalytics(ReaderEvent("Reader_LongPress_TextSelect"))
            }

            // Taps are only logged. Returning false leaves them to the other listeners.
            override fun onTap(event: TapEvent, clickedBlank: Boolean, clickedLocator: Locator?): Boolean {
                Logger.d(TAG, "onTap $clickedBlank, $clickedLocator")
                return false
            }
        })
        // The observers start after initViews, so the views they update already have their
        // listeners and offsets.
        setupObservers()
        observeBookmarkPresentationMode()
        observeClearSelectionEvents()
        observeNoteList()
        observeNoteEditor()
        observeVolumeKeyPageTurnPreference()
        initListenReadSync()
    }

    fun showMoreMenuPopup() {
        // A more-menu already on screen is kept, and no second one opens.
        if (moreMenuDialog?.dialog?.isShowing == true) {
            return
        }
        val info = Reader.getSession()?.bookRepository?.bookStateFlow?.value
        val timerState = viewModel.ttsViewModel?.timerManager?.timerUiState
        val timerUiState = timerState?.value ?: CountdownUiState.empty()
        val hasBookmark = viewModel.bookmarkList().isNotEmpty()
        // && binds tighter than ||, so the timer is enabled for books other than TXT and EPUB,
        // outside READ mode, or while a timer is active. For example, an EPUB in READ mode with no
        // active timer gives false.
        val isTimerEnabled = info?.type != OriginalType.Txt && info?.type != OriginalType.Epub ||
                viewModel.readingMode.value != ReadingMode.READ || timerUiState.isActive
        val dialog = ReaderMoreMenuDialog().apply {
            setTitle(info?.title ?: "")
            setAuthor(info?.author ?: "")
            setCoverUrl(info?.bookCover ?: "")
            setShowSearch(isCatalogueAvailable())
            setShowNotes(supportsTtsControls())
            setShowMoreItem(isBookmarkEnabled())
            setBookmarked(hasBookmark)
            setTimerAlwaysEnabled(isTimerEnabled)
            setBadgeCount(viewModel.getSearchResultCount())
            setReaderState(timerUiState)
            updateEmotionState(viewModel.readingProgress.value)
            setOnMoreClick { this@VisualReaderFragment.onMoreClick() }
            setOnDismissListener { this@VisualReaderFragment.onMoreMenuDismissed() }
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

        // showNow commits the dialog at once, so the collectors started below observe a dialog
        // that is already showing.
        dialog.showNow(childFragmentManager, "reader_more_menu")

        // This cancels the collectors from any earlier opening, so only one pair observes the
        // current dialog. Both run as children of loadingJob, so one cancel stops both.
        loadingJob?.cancel()
        loadingJob = lifecycleScope.launch {
            launch { observeMoreMenuState(this@VisualReaderFragment) }
            launch { observeMoreMenuEvents(this@VisualReaderFragment) }
        }
    }

    protected fun hideBookmarkTags() {
        // Applies only to paged EPUB. Other types, or scroll mode, keep their icons.
        if (viewModel.getBookmarkType() != ReaderBookmarkType.EPUB || isScrollOverflow()) {
            return
        }
        isEpubScrollBookmarkHidden = true
        getBinding().ivBookmarkSide.visibility = View.GONE
        getBinding().ivBookmarkCorner.visibility = View.GONE
    }

    /**
     * A night-mode request for the chrome. Equality and hash cover all three fields, so two
     * requests with the same values count as the same request.
     */
    private class ReaderChromeNightModeRequest(
        val isNight: Boolean,
        val selectedColorMode: ColorMode?,
        val preserveReaderBackground: Boolean
    ) {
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

    /**
     * Its onCreateActionMode returns false, so an action mode started with this callback never
     * shows. The other callbacks are logged or return false.
     */
    private inner class ActionModeCallback : ReaderActionModeCallback() {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            Logger.d(TAG, "onCreateActionMode: mode=$mode")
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

    internal open fun playFromCurrentPage() {
        Logger.d(TAG, "playFromCurrentPage")
        viewLifecycleOwner.lifecycleScope.launch {
            // The menu is expanded and the page moved to the sentence, as an automatic move,
            // before playback is asked to start there. A null locator skips both the move and the
            // playback.
            var locator: Locator?  = firstVisibleFullySentenceLocator()

            viewModel.setMenuExpand(true)
            locator?.let {
                navigateTo(it, true, false)
            }
            onLocatorUpdated(locator)
        }
    }

    internal open fun pageIndexOf(
        locator: Locator,
        max: Int
    ): Int {
        // Converts the 1-based position to an index clamped to 0..max. For example, position 5
        // with max 3 gives 3, a null position gives 0, and a negative max gives 0.
        val resolvedPosition = locator.locations.position ?: 1
        return (resolvedPosition - 1).coerceIn(0, max.coerceAtLeast(0))
    }

    protected fun applyNightMode(isNight: Boolean, selectedColorMode: ColorMode?,
                                 preserveReaderBackground: Boolean) {
        val currentIsNight = lastColorMode饱和度
        // A request is skipped when no mode is chosen and both the night flag and the preserve
        // flag match the last request.
        if (selectedColorMode == null && currentIsNight == isNight && isDragging == preserveReaderBackground) {
            return
        }

        val previousRequest = ReaderChromeNightModeRequest(isNight, selectedColorMode, preserveReaderBackground)
        dragHandler = previousRequest
        // A chosen mode is remembered only when the reader background is not being kept.
        if (selectedColorMode != null && !preserveReaderBackground) {
            lastColorMode = selectedColorMode
        }
        isDragging = preserveReaderBackground
        lastColorMode饱和度 = isNight

        // The request is stored in dragHandler before this call, so the configuration pass it
        // triggers can read it.
        Reader.setNightMode(this, isNight, true)
    }

    abstract fun onContentReady()

    abstract fun applyReaderStyle()

    abstract fun applyReaderTextDecoration()

    abstract fun refreshReaderContent()

    /** The back press goes to the reader first (closing its menus and panels). */
    override fun shouldInterceptBack(): Boolean = onBackPressed()

    /** When the current stretch of reading time began (0: none open); read-aloud's share kept apart. */
    private var ttsStartTime = 0L

    /**
     * Reading time gathered from the read-aloud play-state changes in setupTts.
     */
    private var curReadingTime = 0L

    /**
     * The read-aloud share of that time, added only when playback starts again.
     */
    private var ttsReadingTime = 0L

    /** The publication's page count, once loaded (0 before). */
    private var pageCount = 0

    /**
     * Returns the loaded page count.
     */
    internal fun getPageIndex(): Int = pageCount

    internal fun setCatalogueIndex(count: Int) {
        pageCount = count
    }

    /** The last spoken utterance's place, highlighted on the page. */
    private var savedLocator: Locator? = null

    /** Taps on the page's underlines and notes go to the navigator event listener. */
    private val navigatorListener: DecorableNavigator.Listener
        get() = navigatorEventListenerLazy.value

    /** A move the reader asked for (next chapter, catalogue), which read-aloud sync leaves alone. */
    internal fun goToLocator(locator: Locator, animated: Boolean = false) {
        // Marked manual, so the move is wrapped in a NAVIGATING intervention.
        navigateTo(locator, animated, isManual = true)
    }

    /** The navigator moved to [locator]: saved as progress and shown in the page controls. */
    internal suspend fun applyLocator(locator: Locator) {
        CurrentLocatorHandler(this)(locator)
    }

    /** The bookmarks or pull changed: the current page's bookmark indicator is redrawn. */
    private fun applyLocator() {
        updateBookmarkIndicator()
    }

    // ---- The members the fragment's code calls under these names ----

    private fun applyVoiceLocaleResult(result: ActivityResult) = onVoiceLocaleResult(result)

    private fun forwardVoiceSelectResult(result: ActivityResult) = onVoiceSettingResult(result)

    /** The progress panel is the read-aloud bar with its seek bar, shown with the menu. */
    private fun showProgressPanel() {
        // Expands the menu and shows the read-aloud bar, which holds the seek bar.
        viewModel.setMenuExpand(true)
        binding.ttsBottomMenu.visibility = View.VISIBLE
    }

    private fun dismissSelectionMenu() = clearNavigatorSelection()

    /** The selection menu asked to go: the selection is cleared. */
    protected open fun onSelectionMenuDismissRequested() = dismissSelectionMenu()

    /** The top menu's settings button: each reader kind opens its own settings panel. */
    protected open fun onBookmarkStateChanged() = Unit

    /** The chapter arrows: a page forward or back unless the reader knows its chapters. */
    protected open fun onNextArrowClick() {
        (navigator as? VisualNavigator)?.goForward()
    }

    protected open fun onPreArrowClick() {
        (navigator as? VisualNavigator)?.goBackward()
    }

    /** A downward drag on the page claims the bookmark pull; the pull then follows the finger. */
    private fun handlePullContentTouch(event: MotionEvent): Boolean {
        // A pull already claimed skips the direction test. Otherwise a claim by
        // handleBookmarkTouch starts the pull animation before the event reaches
        // onReaderPullTouchEvent, which then handles this same event.
        if (pullState != BookmarkDragState.BOOKMARK_PULL && handleBookmarkTouch(event)) {
            pullState = BookmarkDragState.BOOKMARK_PULL
            startBookmarkPull()
        }
        return onReaderPullTouchEvent(event)
    }

    private fun onBookmarkPullStarted(targetTranslation: Float, hiddenOffset: Float) {
        // Runs after the start animation, so it checks that the view still exists before setting
        // isPulling and the final translations.
        if (!isViewReady()) return
        isPulling = true
        binding.topBarLayout.translationY = hiddenOffset
        binding.bookmarkPullLayout.translationY = targetTranslation
    }

    private fun isTouchEndAction(event: MotionEvent): Boolean =
        event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL

    private fun refreshBookmarkState() = updateBookmarkIndicator()

    /** Where the pull indicator rests while hidden: a bar's height and the gap above the page. */
    private fun calcBookmarkPullOffset(): Float =
        -(requireContext().dpToPx(PULL_OFFSET_DP) + requireContext().dpToPx(PULL_GAP_DP))

    private fun resetPullIndicators(iconTranslationY: Float, hintTranslationY: Float) =
        resetBookmarkPullViews(iconTranslationY, hintTranslationY)

    private fun onMenuAnimationEnd(targetY: Float, pullY: Int) = onMenuAnimationEnd(targetY, pullY.toFloat())

    private fun ViewPropertyAnimator.translationY(value: Int): ViewPropertyAnimator = translationY(value.toFloat())

    /** The navigator moved: the place is applied (progress, page controls) and the bookmark mark redrawn. */
    private fun onLocatorReceived(locator: Locator, scope: CoroutineScope) {
        // The locator is stored, then applied in a coroutine. The hidden-side flag and the
        // bookmark icon are updated right away, without waiting for that coroutine.
        lastLocator = locator
        scope.launch { applyLocator(locator) }
        consumePendingLocator(locator)
        updateBookmarkIndicator(locator)
    }

    /** While the page is resumed its page number follows the navigator. */
    private suspend fun collectWhenResumed() {
        // Each locator updates the page-number text until the page leaves RESUMED.
        navigator.currentLocator.collect { syncCurrentPageInfoText(it) }
    }

    private fun onReadingModeChanged(state: ReaderUiState) = onJumpBackStateChanged(state)

    /**
     * Builds the module on first read, so callers never see it missing while the view exists.
     */
    private val searchUi: SearchUiModule?
        get() {
            ensureSearchModule()
            return searchModule
        }

    private fun onSearchPanelToggle() {
        searchVisible = true
        hidePositionToastImmediately()
    }

    /** The search panel closed: its highlights leave the page. */
    private fun handlePullRelease() {
        searchVisible = false
        // Returns after clearing searchVisible when the navigator cannot take decorations.
        val decorable = navigator as? DecorableNavigator ?: return
        lifecycleScope.launch { decorable.applyDecorations(emptyList(), "search_content") }
    }

    private suspend fun collectBookmarkState(scope: CoroutineScope) = setupHighlights(scope)

    private suspend fun collectPageTurnState(scope: CoroutineScope) = loadPageTurnState(scope)

    private fun onAiDialogDismissed() = observeReaderState()

    private fun refreshContent() = observeTimerDialogEvent()

    private fun onProgressionSettled() = observeDialogState()

    private fun onCatalogueDismissed() = observeViewModel()

    private fun onDidPauseStateChanged() = setupTts()

    private fun showTimerDialog() = showTimerPopup()

    private fun calcPullHeight(rawHeight: Float, maxHeight: Float): Float = dampedPullDistance(rawHeight, maxHeight)

    /** Scrolled pages show the bookmark on the side, paged ones in the corner: redrawn as the overflow changes. */
    private suspend fun collectBookmarkPresentationMode(navigator: OverflowableNavigator, fragment: VisualReaderFragment) {
        // Each overflow change, such as switching between scroll and paged, redraws the icon in
        // the matching spot.
        navigator.overflow.collect { fragment.updateBookmarkIndicator() }
    }

    /** Read-aloud's voices or state changed: the bar's avatar follows. */
    internal fun onTtsStateChanged(ttsViewModel: TtsViewModel) = updateAvatar(ttsViewModel)

    private fun handleTtsPanel(state: TtsSelection) {
        // The state is only logged, and the avatar is rebuilt from the model's current panel
        // state.
        Logger.d(TAG, "tts panel: $state")
        viewModel.ttsViewModel?.let(::updateAvatar)
    }

    private fun handleMultiRolePanel(state: MultiRolePanelState) {
        Logger.d(TAG, "multi-role panel: $state")
        viewModel.ttsViewModel?.let(::updateAvatar)
    }

    /** The device lacks the voice data of [language]: the system is asked to install it. */
    private fun applyLanguage(language: Language) {
        // Runs the suspending install request in the fragment's scope.
        lifecycleScope.launch { installMissingVoice(language) }
    }

    private suspend fun handleNavigatorLocator(
        navigator: DecorableNavigator,
        lastLocator: Locator?,
        currentLocator: Locator?,
        group: String
    ) = clearDecorationsIfChanged(navigator, lastLocator, currentLocator, group)

    fun binding(): BaseReaderFragmentBinding = binding

    @JvmName("bindingView")
    fun getBinding(): BaseReaderFragmentBinding = binding

    private fun showBottomOverlays() {
        binding.overlayFrame.visibility = View.VISIBLE
    }

    private fun hideBottomOverlays() {
        binding.overlayFrame.visibility = View.GONE
    }

    private fun setOverlayAlpha(alpha: Float) = applyToastSiblingAlpha(alpha)

    private fun refreshReaderState() = updateBookmarkIndicator()

    /** The catalogue's search entry: the catalogue closes and the search opens. */
    private fun onCatalogueCancelled() {
        dismissCatalogueDialog()
        resetSearch()
    }

    private fun dismissCatalogueDialog() {
        (childFragmentManager.findFragmentByTag("catalogue") as? CatalogueDialog)
            ?.takeIf { !childFragmentManager.isStateSaved }
            ?.dismissNow()
    }

    private fun showDeleteConfirmDialog(warningTextRes: Int?, onDelete: () -> Unit) =
        showDeletePreCheckDialog(warningTextRes, onDelete)

    /** No pre-check result (no session) warns as plainly as a failed one. */
    private fun handleDeleteResult(result: Result<Pair<List<ShareBook>, List<ShareBook>>>?): Int =
        if (result == null) ResR.string.str_permanently_delete_selected_file else deleteConfirmMessageRes(result)

    private fun deleteBook(bookId: String) = deleteCurrentBook(bookId)

    private fun canShowDialog(tag: String): Boolean = isFragmentAbsent(tag)

    private fun onPositionToastHidden() = handleOnProgressionToastHidden()

    private fun animateTopMenuHide() = animateMenuHide()

    private fun onBookmarkListChanged() {
        // The pull slides back before the icon is redrawn for the page's new bookmarks.
        animatePullReset()
        updateBookmarkIndicator()
    }

    private fun onDeleteBookFinished() = onBookmarkListChanged()

    private fun resetBookmarkPull() = animatePullReset()

    private fun beforeJumpBack() {
        binding.jumpBackToast.hide()
    }

    private fun gotoLocation(locator: Locator, animated: Boolean) = goToLocator(locator, animated)

    private fun onSpeedClick(view: View) = onTtsSpeedClick(view)

    private fun onTtsPlayStateChanged(isPlaying: Boolean) = onPlayPauseClick(isPlaying)

    private fun onProgressButtonClick2(view: View) = onProgressButtonClick(view)

    private fun hideProgressToast() = hidePositionToast()

    /** Dragging the seek bar may leave the page: where the reader was is kept for the jump back. */
    private fun enterSeekPreview() = viewModel.setJumpTriggerSource(JumpTriggerSource.PROGRESS)

    /** The content changed: the page count and the seek bar's range are loaded again. */
    private fun launchViewScopedInit() {
        // Reloads the page count in the view's scope, so the load stops when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            pageCount = loadPageCount()
            binding.ttsBottomMenu.setMaxPageSize(pageCount)
        }
    }

    /** Back to the sentence being read aloud. */
    private fun onGoBackClick() {
        // Does nothing when no sentence has been spoken yet.
        val locator = viewModel.ttsViewModel?.lastSpokenLocator?.value ?: return
        goToLocator(locator, animated = false)
    }

    private fun onStopTimerClick(view: View) = onPauseTimerClick(view)

    private fun onNotesMenuClick() = viewModel.openNoteList()

    /** The book's title and author. */
    private fun showBookInfoDialog() {
        val book = Reader.session?.bookRepository?.bookStateFlow?.value ?: return
        // A plain system dialog with the title as heading and the author as message.
        android.app.AlertDialog.Builder(requireContext())
            .setTitle(book.title.orEmpty())
            .setMessage(book.author.orEmpty())
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /** The page takes the mode's colours. */
    private suspend fun applyColorModeInternal(colorMode: ColorMode): ColorMode {
        // The mode is recorded, then the page background, header and footer take its colours. The
        // return value is the mode after resolveColorMode.
        setColorMode(colorMode)
        binding.root.setBackgroundColor(ResourcesCompat.getColor(resources, colorMode.backgroundColorRes, null))
        val textColor = ResourcesCompat.getColor(resources, colorMode.headerFooterTextColorRes, null)
        binding.tvHeader.setTextColor(textColor)
        binding.tvFooter.setTextColor(textColor)
        return resolveColorMode(colorMode)
    }

    private fun onBookmarkPullEnd() {
        binding.jumpBackToast.hide()
    }

    private fun handleProgressionToastDragEnd() = hidePositionToast()

    /** The text selection menu's hold on the page's touches. */
    private fun setPullActive(active: Boolean) {
        // Switching off also drops the pending flag, so the next touch sequence is not claimed.
        isBookmarkVisible = active
        if (!active) bookmarkSyncPending = false
    }

    private fun setActiveJob(job: Job?) {
        decorationJob = job
    }

    /**
     * The navigator's current locator at the moment of reading, not a cached copy.
     */
    private val syncedPublicationLocator: Locator?
        get() = navigator.currentLocator.value

    private suspend fun defaultPositionLabels(progress: Int): Pair<String, String> = progressLabels(progress)

    /**
     * Also stores seekBarMax for the progress labels. For example, 250 positions give a max of 249
     * and a count of 250, while none give -1 and 0.
     */
    private suspend fun defaultPageCount(): Int {
        seekBarMax = computeSeekBarMax()
        return seekBarMax + 1
    }

    private suspend fun defaultPageLabel(progress: Int): String = resolveTitleAtProgress(progress)

    private suspend fun defaultSyncLocator(locator: Locator) = syncCurrentPageInfoText(locator)

    /**
     * The side and corner icons take the new colour before updateBookmarkIndicator decides which
     * one shows.
     */
    private fun hideBookmarkIndicators(color: Int) {
        binding.ivBookmarkSide.imageTintList = ColorStateList.valueOf(color)
        binding.ivBookmarkCorner.imageTintList = ColorStateList.valueOf(color)
        updateBookmarkIndicator()
    }

    /** The last night-mode request for the reader's chrome, pending until a configuration pass applies it. */
    private fun getTtsSettingsPanel(): ReaderChromeNightModeRequest? = dragHandler

    private fun setPullState(request: ReaderChromeNightModeRequest?) {
        dragHandler = request
    }

    /** Whether the last request kept the reader background. */
    private fun isPagingMode(): Boolean = isDragging

    /** The night flag the chrome shows now. */
    private fun isPageTurnAllowed(): Boolean = lastColorMode饱和度 == true

    private fun setNightModeStatic(isNight: Boolean) {
        // The flag is stored before the chrome views switch.
        lastIsNightMode = isNight
        applyNightMode(isNight)
    }

    private fun runV4() = dismissPopups()

    protected fun setColorMode(colorMode: ColorMode) {
        this.colorMode = colorMode
    }

    private fun setTtsPlaybackState(isNight: Boolean) {
        binding.ttsBottomMenu.onNightModeChanged(isNight)
    }

    private fun setTtsActive(preserveTextColor: Boolean) {
        isTtsMode = preserveTextColor
    }

    private suspend fun adjustColorMode(colorMode: ColorMode): ColorMode = resolveColorMode(colorMode)

    private fun setupGestureHandler() = setupPullGestureHandler()

    private fun onNavigatorCenterTap() {
        // Each center tap flips the menu between expanded and collapsed.
        viewModel.setMenuExpand(!viewModel.isMenuExpanded())
    }

    private fun onNavigatorPreviousPageTap() {
        viewModel.collapse()
        onAfterNavigate()
    }

    private fun onNavigatorNextPageTap() {
        viewModel.collapse()
        onAfterNavigate()
    }

    private fun onTextSelectionStarted() = notifyTextSelectionMenuShown()

    /** The navigator hid its selection menu: the page's touches are released. */
    protected fun onPageLoaded2() = notifyTextSelectionMenuHidden()

    private fun onMoreClick() = onMoreMenuOptionClick()

    private fun stopTtsSession() = pauseTts()

    private fun onSearchClick() = resetSearch()

    private fun onRetryClick() = onDeleteBookClick()

    private fun onEmotionEnhancementState(state: EmotionEnhancementState) {
        // Needs the more-menu, because the click handler logs with its tag. Without a menu the tap
        // is ignored.
        moreMenuDialog?.let { onEmotionEnhancementClick(it, state) }
    }

    internal fun onBookmarkActionResult(result: ReaderViewModel.BookmarkActionResult) = showBookmarkResult(result, true)

    /** Playback starts where the page's first full sentence is. */
    private fun onLocatorUpdated(locator: Locator?) {
        locator?.let(::playFromTargetLocator)
    }

    /** The text selection menu: while it shows, the page keeps its touches for the selection. */
    protected open inner class ReaderActionModeCallback : ActionMode.Callback {
        /**
         * While the selection menu shows, the page keeps its touches. Closing it starts the
         * delayed release.
         */
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            notifyTextSelectionMenuShown()
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean = false

        override fun onDestroyActionMode(mode: ActionMode) {
            notifyTextSelectionMenuHidden()
        }
    }

    internal fun setBookmarkPullActive(active: Boolean) = setPullActive(active)

    /** The read-aloud timer's state reaches the countdown toast. */
    internal fun applyUiState(uiState: CountdownUiState) = updateCountdownToast(uiState)

    internal fun onCatalogueShown() = showCatalogueDialog()

    /** Leaving read mode: the progress toast goes at once. */
    internal fun onExitReadMode() = hidePositionToastImmediately()

    /**
     * Built on first use, which happens when the menu state first emits in setupObservers.
     */
    internal val visibilityController by lazy { MenuVisibilityController() }

    /** Slides the reader's menus (the bars in [animationState]) in or out. */
    inner class MenuVisibilityController {
        fun setVisible(visible: Boolean) {
            // Each registered slide goes to its shown or hidden offset over the same duration.
            // Hiding also redraws the bookmark icon, since updateBookmarkIndicator returns early
            // while the bars are visible.
            barsVisible = visible
            animationState.animations.forEach { slide ->
                val target = if (visible) slide.shownOffset() else slide.hiddenOffset()
                slide.view.animate().translationY(target).setDuration(PULL_ANIM_DURATION).start()
            }
            if (!visible) updateBookmarkIndicator()
        }
    }

    /** The note list page; the note picked there comes back as the place to go to. */
    private val noteListLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        com.solviria.app.reader.widget.note.NoteListActivity.jumpLocator(result.data)?.let(viewModel::handleNoteListJumpLocator)
    }

    /** The notes menu asks for the note list, which opens as a page of its own. */
    private fun observeNoteList() {
        // The night flag is passed to the note list so it opens in the reader's mode. Each request
        // is consumed once.
        viewModel.boolLiveData.observe(viewLifecycleOwner) {
            // canTurnPage() is the fragment's night-mode check.
            if (it.take() == true) noteListLauncher.launch(com.solviria.app.reader.widget.note.NoteListActivity.createIntent(requireContext(), canTurnPage()))
        }
    }

    /** The note editor that writing or editing a note asks for. */
    private fun observeNoteEditor() {
        // A state whose open flag is false is ignored. Otherwise the editor opens with the
        // selected text, an empty initial text when none is set, the chapter title and the page
        // number, and submits through the state's callback.
        viewModel.editNoteDialog.observe(viewLifecycleOwner) { holder ->
            val state = holder.take()?.takeIf { it.open } ?: return@observe
            com.solviria.app.reader.widget.EditNoteDialog.newInstance(state.referenceText, state.initialText.orEmpty(), state.chapterTitle, state.pageNumber)
                .apply { setSubmitListener(state.onConfirm) }.show(childFragmentManager, "edit_note")
        }
    }
}
