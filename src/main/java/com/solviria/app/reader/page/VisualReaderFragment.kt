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

/**
 * This is the shared base for paged visual readers. It handles TTS controls, popups, dialogs and
 * progress, and routes decoration taps through NavigatorEventListener.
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
            // Branch order matters because each bound is the inclusive upper end of its range.
            // Zero and negative minutes also land in "(0,1]". For example, 5 gives "(1,5]", 6
            // gives "(5,10]" and 61 gives ">60".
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

    private var moreMenuDialog: ReaderMoreMenuDialog? = null

    private var loadingJob: Job? = null
    private var decorationJob: Job? = null

    private var dismissingPopup: Boolean = false
    private var animating: Boolean = false

    // 下拉手势状态机
    private enum class BookmarkDragState { IDLE, PENDING, BOOKMARK_PULL, HORIZONTAL_PAGING }

    private enum class BookmarkPullMode { ADD, DELETE }

    private var barsVisible: Boolean? = null

    private var bookmarkSideHidden: Boolean = false

    private var isBookmarkVisible: Boolean = false

    private var bookmarkSyncPending: Boolean = false

    private var lastX = 0f

    private var startY = 0f

    private var dragOffset = 0f

    private var dragHandler: PullGestureState? = null

    private var colorMode: ColorMode? = null

    private var isDragging = false

    // 书签拖动状态
    private var bookmarkDragState = BookmarkDragState.IDLE
    private var bookmarkPullMode = BookmarkPullMode.ADD

    private var isPlayingHere: Boolean = false

    private val animationState = AnimationState()

    // 敏感检测弹窗
    private var sensitiveCheckDialog: SensitiveCheckResultDialog? = null

    // 删除确认弹窗
    private var deleteConfirmDialog: DeleteConfirmDialog? = null

    // 搜索模块
    private var searchModule: SearchUiModule? = null

    private var lastLocator: Locator? = null
    private var pendingLocator: Locator? = null

    // 目录弹窗
    private var catalogueDialog: CatalogueDialog? = null

    // 速度控制弹窗
    private var ttsSpeedPopup: TtsSpeedPopupWindow? = null

    // 语音选择弹窗
    private var voiceSelectPopup: VoiceSelectPopupWindow? = null

    private var hostFragment: Fragment? = null

    private var bookOpenTime: Long = 0L
    private var lastPageTime: Long = 0L
    private var pageStartTime: Long = 0L
    private var currentReadingTimeMillis: Long = 0L

    private var isTtsPlaying: Boolean = false

    /**
     * Launchers are registered as property initializers, because AndroidX requires registration
     * before the fragment is created.
     */
    private var intentLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        applyVoiceLocaleResult(result)
    }
    private var exportLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        forwardVoiceSelectResult(result)
    }
    private var permissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionGranted ->
        onNotificationPermissionResult(permissionGranted)
    }

    // 装饰点击事件交给 handleDecorationActivated 处理
    inner class NavigatorEventListener : DecorableNavigator.Listener {
        override fun onDecorationActivated(event: DecorableNavigator.OnActivatedEvent): Boolean {
            return handleDecorationActivated(event)
        }
    }

    /**
     * Each listener or callback is created on first access, and the same instance is then reused.
     */
    private val navigatorEventListenerLazy: Lazy<NavigatorEventListener> = lazy { NavigatorEventListener() }
    private val actionModeCallbackLazy: Lazy<ActionModeCallback> =
        lazy { ActionModeCallback() }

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
        // Null and non-null count as different, so the group is cleared when either locator is
        // missing but not both. Applying an empty list removes every decoration in that group.
        if (lastLocator?.e() != currentLocator?.e()) {
            navigator.applyDecorations(emptyList(), group)
        }
    }

    private fun onTtsSpeedClick(view: View) {
        Reader.logEvent(ReaderEvent("Reader_Click_Speed"))
        viewModel.onUserInteraction()
        // The popup is built once and reused. If there is no activity it stays null, and the safe
        // call skips showing it.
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
        ttsSpeedPopup?.showAbove(binding.ttsPanel.bottomDialogAnchorView)
        // The speed and voice popups are kept mutually exclusive, so opening one closes the other.
        voiceSelectPopup?.dismissPopup()
    }

    private fun deleteConfirmMessageRes(
        preCheckResult: Result<Pair<List<ShareBook>, List<ShareBook>>>
    ): Int {
        // The share-files hint is used only after a successful pre-check whose first list is
        // non-empty. A failed pre-check or an empty list falls back to the plain delete message.
        return if (preCheckResult is Result.Success && preCheckResult.data.first.isNotEmpty()) {
            ResR.string.str_delete_all_share_files_hint
        } else {
            ResR.string.str_permanently_delete_selected_file
        }
    }

    private fun onEmotionEnhancementClick(dialog: ReaderMoreMenuDialog, uiState: EmotionEnhancementState) {
        Logger.d(dialog.tag, "onEmotionEnhancementClick: uiState=$uiState")
        when (uiState) {
            is EmotionEnhancementState.Loading -> Unit
            is EmotionEnhancementState.Unsupported ->
                ToastUtils.t(ResR.string.str_emotion_enhancement_chinese_fiction_only)
            is EmotionEnhancementState.Available -> {
                val enabled = uiState.isEnabled
                // The new state is the opposite of the current one, and the event name reports
                // that new state. The event is logged even when ttsViewModel is null.
                viewModel.ttsViewModel?.setEmotionEnhancementEnabled(!enabled)
                val eventName = if (!enabled) "Reader_Click_ExpressiveOn" else "Reader_Click_ExpressiveOff"
                Reader.logEvent(ReaderEvent(eventName))
            }
        }
    }

    private fun onTtsPreviousClick(view: View) {
        viewModel.onUserInteraction()
        // A null ttsViewModel gives null, which is not false, so no toast is shown in that case.
        val noPrevious = viewModel.ttsViewModel?.playPrevious() == false
        if (noPrevious) {
            viewModel.showToast(UiMessage.Resource(ResR.string.str_no_previous))
        }
        Logger.d(VISUAL_READER_FRAGMENT_TAG, "on tts previous click:$noPrevious")
    }

    private suspend fun resolveColorMode(colorMode: ColorMode): ColorMode {
        return colorMode
    }

    private fun cancelBarAnimations() {
        // The pending end action is cleared before cancelling, because a cancelled animation still
        // runs its end action.
        binding.pageToast.animate().withEndAction(null).cancel()
        binding.topBar.animate().cancel()
        binding.bottomBar.animate().cancel()
        binding.bookmarkView.animate().cancel()
        binding.menuPanel.animate().cancel()
    }

    private fun onTtsNextClick(view: View) {
        viewModel.onUserInteraction()
        // A null ttsViewModel gives null, which is not false, so no toast is shown in that case.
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
        // Night mode is read from the current configuration's uiMode.
        val isNightMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val dialog = RemindConfirmDialog.newInstance(
            dialogUiState.title,
            dialogUiState.message,
            dialogUiState.confirmText,
            isNightMode
        )
        // The checkbox state is passed through. A missing onConfirm means confirming does nothing
        // extra.
        dialog.setOnConfirm { checked ->
            dialogUiState.onConfirm?.invoke(checked)
        }
        dialog.setOnCancel {
            Logger.d(VISUAL_READER_FRAGMENT_TAG, "用户取消了")
            dialogUiState.onCancel?.invoke()
        }
        // The uiState tag doubles as the fragment tag in childFragmentManager.
        dialog.show(childFragmentManager, dialogUiState.tag)
    }

    private fun onVoiceSelectClick(view: View) {
        viewModel.onUserInteraction()
        // The popup is built once and reused. It gets the fragment's launchers so voice results
        // come back through applyVoiceLocaleResult and forwardVoiceSelectResult.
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
        voiceSelectPopup?.showAbove(binding.ttsPanel.bottomDialogAnchorView)
        // The speed and voice popups are kept mutually exclusive, so opening one closes the other.
        ttsSpeedPopup?.dismissPopup()
    }

    // 当前位置与总位置数的文本
    private suspend fun progressLabels(progress: Int): Pair<String, String> {
        // seekBarMax is the last zero-based index, so adding 1 gives the count. With no positions,
        // seekBarMax is -1 and the total is raised to 1. Progress is zero-based too, so seekBarMax
        // 99 and progress 0 give ("1", "100").
        val total = (seekBarMax + 1).coerceAtLeast(1)
        return (progress + 1).toString() to total.toString()
    }

    private fun onPlayPauseClick(isPlaying: Boolean) {
        handlePlayPauseClick(isPlaying)
    }

    private fun showRenameBookDialog() {
        // With no session, no book or no bookId, the method returns without showing anything.
        val session = Reader.session ?: return
        val book = session.bookRepository?.bookStateFlow?.value ?: return
        val bookId = book.bookId ?: return

        val initialTitle = book.title.orEmpty()
        // The author captured here is passed unchanged to renameBook, so only the title is edited.
        val initialAuthor = book.author.orEmpty()
        val inputState = DialogInputState()
        // Since the dialog is not cancelable, only its buttons close it. The title is limited to
        // 40 characters on a single line.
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
        val publication = viewModel.readerInitData.publication
        // Positions of every reading-order item are joined into one list, and the result is its
        // last index. A publication with no positions yields -1.
        return publication.positionsByReadingOrder().flatten().size - 1
    }

    private fun onProgressButtonClick(it: View) {
        Reader.logEvent(ReaderEvent("Reader_Click_ProgressBtn"))
        viewModel.onUserInteraction()
        showProgressPanel()
    }

    private suspend fun resolveTitleAtProgress(progress: Int): String {
        val publication = viewModel.readerInitData.publication
        // progress must lie in 0 until positions().size, or the index lookup throws.
        return publication.positions()[progress].resolveTitle(publication)
    }
}
