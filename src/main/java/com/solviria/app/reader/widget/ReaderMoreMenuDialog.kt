/*
 * Shows a menu that slides up from the bottom of the screen, with the current book's cover, title
 * and author above a list of reader actions, and passes each tap to a callback that the host
 * assigns. The host fills the fields or calls the setters before showing the dialog. onViewReady
 * then wires throttled click listeners and binds everything from those fields in one pass. Most
 * entries close the dialog before calling their callback, but the emotion row leaves it open and
 * reports emotionState. updateReaderState and updateEmotionState can change countdown and emotion
 * state later, and isBound keeps emotion updates away from views until the first bind.
 */
package com.solviria.app.reader.widget

import android.graphics.drawable.Drawable
import android.view.Gravity
import androidx.annotation.LayoutRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.solviria.app.core.extensions.setOnSafeClick as setThrottledClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.core.utils.ImageLoader
import com.solviria.app.reader.R
import com.solviria.app.reader.page.uistate.CountdownUiState
import com.solviria.app.reader.utils.ColorResolver
import com.solviria.app.reader.utils.CoverColorUtils
import app.reader.databinding.ReaderMoreMenuBinding
import emotion.EmotionEnhancementState
import telsaria.TelsaRiaData
import image.CoverImage
import logging.Logger

/**
 * 阅读器更多菜单 Dialog。
 *
 * 包含分享/搜索/书签/笔记/计时/重命名/删除以及情绪增强开关入口。
 * 除计时与情绪增强外，点击功能入口后先 dismiss 自身再回调；计时入口仅在可用时响应，情绪增强入口不关闭菜单。
 */
internal class ReaderMoreMenuDialog : BaseBindingDialog<ReaderMoreMenuBinding>() {

    /**
     * Shown as plain text in tvBadgeCount, but only by bindBookData, so a change after binding is
     * not drawn.
     */
    internal var badgeCount: Int = 0

    /**
     * Sets the countdown text and, when timerAlwaysEnabled is false, also decides whether the
     * timer row can be used.
     */
    internal var readerState: CountdownUiState = CountdownUiState.initial()

    /**
     * Each of these runs after the dialog has dismissed itself; if it is null, the dismiss is the
     * only effect of the tap.
     */
    internal var onShareClick: (() -> Unit)? = null
    internal var onSearchClick: (() -> Unit)? = null
    internal var onBookmarkClick: (() -> Unit)? = null
    internal var onNotesClick: (() -> Unit)? = null
    internal var onTimerClick: (() -> Unit)? = null
    internal var onRenameClick: (() -> Unit)? = null
    internal var onDeleteClick: (() -> Unit)? = null
    /** 情绪增强入口点击回调，回传当前情绪增强状态。 */
    internal var onEmotionClick: ((EmotionEnhancementState) -> Unit)? = null

    /**
     * Book data read once in bindBookData: a blank author falls back to the unknown string, and a
     * blank coverUrl keeps the text title drawn over the cover.
     */
    internal var author: String = ""
    internal var title: String = ""
    internal var coverUrl: String = ""
    /**
     * Row visibility flags; showSearch and showNotes also decide which dividers
     * updateConvertVisibility shows.
     */
    internal var showSearch: Boolean = true
    internal var showNotes: Boolean = true
    internal var showMoreItem: Boolean = true
    /**
     * When true, the timer row is always enabled; when false, it is enabled only while
     * readerState.isVisible is true.
     */
    internal var timerAlwaysEnabled: Boolean = true
    /**
     * Picks both the bookmark icon and its text: true gives the delete variants, false the add
     * variants.
     */
    internal var bookmarked: Boolean = false

    /**
     * Starts as Hidden, so the emotion row and its divider stay gone until updateEmotionState
     * supplies another state.
     */
    private var emotionState: EmotionEnhancementState = EmotionEnhancementState.Hidden

    /**
     * Set near the end of bindBookData. Until then updateEmotionState only stores the new state,
     * and bindBookData applies the stored state right after setting this flag.
     */
    private var isBound: Boolean = false

    /**
     * Overlay settings for the base dialog, with gesture handling rooted at the moreMenuRoot view.
     */
    override val overlayConfig: TelsaRiaData =
        TelsaRiaData(enabled = true, gestureRootViewResId = R.id.moreMenuRoot)

    @LayoutRes
    override fun getLayoutId(): Int = R.layout.dialog_reader_more_menu

    override fun setupWindow() {
        // Back press and touches outside the menu can close it.
        isCancelable = true
        // 底部弹出，使用底部弹窗动画
        dialog?.window?.let {
            it.setGravity(Gravity.BOTTOM)
            it.setWindowAnimations(com.solviria.app.core.R.style.BottomSheetDialogAnimation)
        }
    }

    override fun onViewReady() {
        // Both steps use binding, so they can only run once the view exists.
        bindClickListeners()
        bindBookData()
    }

    /**
     * 绑定各菜单入口的点击事件。
     */
    private fun bindClickListeners() {
        binding.ivShare.setThrottledClick              { onShareClick() }
        binding.menuSearchContent.setThrottledClick    { onSearchClick() }
        binding.menuBookmark.setThrottledClick         { onBookmarkClick() }
        binding.menuNotes.setThrottledClick            { onNotesClick() }
        binding.menuTimer.setThrottledClick            { onTimerClick() }
        binding.menuRename.setThrottledClick           { onRenameClick() }
        binding.menuDelete.setThrottledClick           { onDeleteClick() }
        binding.menuEmotionEnhancement.setThrottledClick { onEmotionClick() }
        // The more row dismisses and then calls onMoreClick directly instead of going through a
        // private handler like the other entries.
        binding.menuMoreItem.setThrottledClick         { dismiss(); onMoreClick?.invoke() }
    }

    /**
     * 非计时功能点击后自动关闭更多菜单。
     */
    private fun onShareClick() {
        dismiss()
        onShareClick?.invoke()
    }

    private fun onSearchClick() {
        dismiss()
        onSearchClick?.invoke()
    }

    private fun onBookmarkClick() {
        dismiss()
        onBookmarkClick?.invoke()
    }

    private fun onNotesClick() {
        dismiss()
        onNotesClick?.invoke()
    }

    private fun onTimerClick() {
        // A tap while the timer is disabled is ignored, and the menu stays open.
        if (!isTimerEnabled()) return
        dismiss()
        onTimerClick?.invoke()
    }

    private fun onRenameClick() {
        dismiss()
        onRenameClick?.invoke()
    }

    private fun onDeleteClick() {
        dismiss()
        onDeleteClick?.invoke()
    }

    private fun onEmotionClick() {
        // The dialog is not dismissed, so the switch stays on screen while the host reacts to the
        // reported state.
        onEmotionClick?.invoke(emotionState)
    }

    private fun bindBookmarkState() {
        binding.ivBookmarkIcon.setImageResource(getBookmarkIconRes())
        binding.tvBookmarkText.setText(getBookmarkTextRes())
    }

    private fun bindBookData() {
        val ctx = requireContext()
        // This one title-derived index colors the text title and picks the cover placeholder, so
        // the fallback cover and its title match.
        val colorIndex = CoverColorUtils.colorIndexOf(title)
        binding.tvBookTitle.text = title
        binding.tvAuthor.text = author.ifBlank { ctx.getString(com.solviria.app.resource.R.string.str_unknown) }
        binding.tvBadgeCount.text = badgeCount.toString()
        binding.tvCoverTitle.text = title
        binding.tvCoverTitle.setTextColor(
            ContextCompat.getColor(ctx, ColorResolver.resolve(colorIndex)),
        )
        // Shown at first only when there is no cover URL. A load error forces it visible through
        // showTitle, and a successful load applies the blank-URL rule again.
        binding.tvCoverTitle.isVisible = coverUrl.isBlank()
        ImageLoader.load(
            context = ctx,
            data = CoverImage.CoverUrl(coverUrl),
            view = binding.ivBookCover,
            placeholder = CoverImage.CoverPlaceholder(colorIndex),
            error = CoverImage.CoverPlaceholder(colorIndex),
            onError = { showTitle() },
            onSuccess = { updateCoverTitle(it) },
        )
        binding.menuSearchContent.isVisible = showSearch
        binding.menuNotes.isVisible = showNotes
        binding.menuMoreItem.isVisible = showMoreItem
        // Order matters here: the divider logic reads menuBookmark's visibility, and the countdown
        // text comes after the timer colors.
        bindBookmarkState()
        updateConvertVisibility()
        updateTimerState()
        updateReaderStateText()

        isBound = true

        // Runs after isBound is set, so any state stored by an earlier updateEmotionState call is
        // drawn now.
        updateEmotionEnhancement()
    }

    private fun showTitle() {
        binding.tvCoverTitle.isVisible = true
    }

    private fun updateCoverTitle(drawable: Drawable) {
        binding.tvCoverTitle.isVisible = coverUrl.isBlank()
    }

    private fun updateEmotionEnhancement() {
        // Checked and Available both show and enable the row, with a switch that cannot be clicked
        // or focused and only mirrors state.isChecked, so the row itself takes the tap. Checked
        // differs only in dimming the row to 0.4 alpha.
        when (val state = emotionState) {
            is EmotionEnhancementState.Hidden -> {
                binding.emotionDivider.isVisible = false
                binding.menuEmotionEnhancement.isVisible = false
            }

            is EmotionEnhancementState.Checked -> {
                binding.emotionDivider.isVisible = true
                binding.menuEmotionEnhancement.run {
                    isVisible = true
                    alpha = 0.4f
                    isEnabled = true
                    isClickable = true
                }
                binding.switchEmotion.run {
                    isEnabled = true
                    isClickable = false
                    isFocusable = false
                    isChecked = state.isChecked
                }
            }

            is EmotionEnhancementState.Available -> {
                binding.emotionDivider.isVisible = true
                binding.menuEmotionEnhancement.run {
                    isVisible = true
                    alpha = 1f
                    isEnabled = true
                    isClickable = true
                }
                binding.switchEmotion.run {
                    isEnabled = true
                    isClickable = false
                    isFocusable = false
                    isChecked = state.isChecked
                }
            }
        }
    }

    private fun updateConvertVisibility() {
        // menuBookmark's visibility is not set in this class, so its current view state is read.
        // Example: showSearch true, bookmark visible and showNotes false give a search divider but
        // no bookmark divider.
        val showDividerSearch = showSearch && (binding.menuBookmark.isVisible || showNotes)
        val showDividerBookmark = binding.menuBookmark.isVisible && showNotes
        binding.dividerSearch.isVisible = showDividerSearch
        binding.dividerBookmark.isVisible = showDividerBookmark
    }

    /**
     * When disabled, the label, countdown text and icon turn to the disable color and timerHint is
     * hidden. When enabled, the primary and countdown colors come back and the icon's color filter
     * is cleared.
     */
    private fun updateTimerState() {
        val ctx = requireContext()
        val disableColor = ContextCompat.getColor(ctx, R.color.reader_color_search_result_disable)
        val primaryColor = ContextCompat.getColor(ctx, R.color.reader_color_text_1)
        val countdownColor = ContextCompat.getColor(ctx, R.color.reader_color_menu_countdown)
        val timerEnabled = isTimerEnabled()
        binding.menuTimer.run {
            isEnabled = timerEnabled
            isClickable = timerEnabled
        }
        binding.tvTimerLabel.setTextColor(if (timerEnabled) primaryColor else disableColor)
        binding.tvTimerCountdown.setTextColor(if (timerEnabled) countdownColor else disableColor)
        if (timerEnabled) binding.ivTimerIcon.clearColorFilter() else binding.ivTimerIcon.setColorFilter(disableColor)
        binding.timerHint.isVisible = timerEnabled
    }

    private fun updateReaderStateText() {
        // Visibility and text both come straight from readerState.
        binding.tvTimerCountdown.isVisible = readerState.isVisible
        binding.tvTimerCountdown.text = readerState.text
    }

    /**
     * Example: timerAlwaysEnabled false with readerState.isVisible false disables the row; if
     * either one is true, the row is enabled.
     */
    private fun isTimerEnabled(): Boolean = timerAlwaysEnabled || readerState.isVisible

    // region Public API

    /**
     * 更新情绪增强开关状态并刷新显隐。
     *
     * @param newState 新的情绪增强状态
     */
    fun updateEmotionState(newState: EmotionEnhancementState) {
        // Passing the current state again does nothing, so nothing is logged or redrawn.
        if (newState == emotionState) return
        Logger.d(tag, "updateEmotionEnhancementUiState: newState=$newState")
        emotionState = newState
        if (isBound) updateEmotionEnhancement()
    }

    /**
     * This redraws views through binding, so it needs the view to exist; before that,
     * setReaderState only stores the value.
     */
    fun updateReaderState(state: CountdownUiState) {
        readerState = state
        updateTimerState()
        updateReaderStateText()
    }

    // endregion

    // region Helpers

    private fun getBookmarkIconRes(): Int =
        if (bookmarked) R.drawable.ic_reader_more_bookmark_delete else R.drawable.ic_reader_more_bookmark_add

    /**
     * Both helpers are read only by bindBookmarkState, during bindBookData.
     */
    private fun getBookmarkTextRes(): Int =
        if (bookmarked) com.solviria.app.resource.R.string.str_delete_bookmark
        else com.solviria.app.resource.R.string.str_add_bookmark
    // endregion

    // The reader page sets the menu up through these before showing it.
    fun setTitle(title: String) { this.title = title }
    /**
     * Data setters only store values that bindBookData reads, so changes after binding are not
     * redrawn. Listener setters take effect on the next tap, because the click handlers read these
     * fields when they run.
     */
    fun setAuthor(author: String) { this.author = author }
    fun setCoverUrl(coverUrl: String) { this.coverUrl = coverUrl }
    fun setShowSearch(show: Boolean) { showSearch = show }
    fun setShowNotes(show: Boolean) { showNotes = show }
    fun setShowMoreItem(show: Boolean) { showMoreItem = show }
    fun setBookmarked(bookmarked: Boolean) { this.bookmarked = bookmarked }
    fun setTimerAlwaysEnabled(enabled: Boolean) { timerAlwaysEnabled = enabled }
    fun setBadgeCount(count: Int) { badgeCount = count }
    fun setReaderState(state: CountdownUiState) { readerState = state }
    fun setOnShareClick(listener: () -> Unit) { onShareClick = listener }
    fun setOnSearchClick(listener: () -> Unit) { onSearchClick = listener }
    fun setOnBookmarkClick(listener: () -> Unit) { onBookmarkClick = listener }
    fun setOnNotesClick(listener: () -> Unit) { onNotesClick = listener }
    fun setOnTimerClick(listener: () -> Unit) { onTimerClick = listener }
    fun setOnRenameClick(listener: () -> Unit) { onRenameClick = listener }
    fun setOnDeleteClick(listener: () -> Unit) { onDeleteClick = listener }
    fun setOnEmotionClick(listener: (EmotionEnhancementState) -> Unit) { onEmotionClick = listener }
    /**
     * Same as updateReaderState, with the same need for the view to exist.
     */
    fun updateCountdownState(state: CountdownUiState) = updateReaderState(state)

    /**
     * Called by the more row after the dialog dismisses.
     */
    internal var onMoreClick: (() -> Unit)? = null

    fun setOnMoreClick(listener: () -> Unit) { onMoreClick = listener }
}
