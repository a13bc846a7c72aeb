/*
 * Builds and shows a popup menu for a text selection or a tapped note highlight, and keeps the
 * popup's position and dismissal handling in one place. showMenu runs the steps in order.
 * buildMenuItems inflates one button per enabled action into menuContainer and sums their widths.
 * updateNoteLayout shows or hides the note area, and measurePopupSize turns the summed or wrapped
 * width into a popup size. SelectionMenuHelper then picks the coordinates, and showPopupWindow
 * sets the arrows and scroll handlers and posts the actual show. inflateBinding must run before
 * showMenu, the coordinates recorded on show are reused by updatePopupYIfChanged and
 * adjustForBottomSheet, and every dismissal funnels into one delayed onPopupDismissed callback
 * guarded by dismissPending.
 */
package com.solviria.app.reader.page.note

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.FragmentActivity
import com.blankj.utilcode.util.ScreenUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClickListener
import com.solviria.app.core.utils.MainThreadUtil
import com.solviria.app.reader.R
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.rn.host.widget.RNTranslateDialog
import app.reader.databinding.ChapterItemBinding
import app.reader.databinding.ReaderBottomBarBinding
import app.reader.databinding.SimpleTextBinding
import app.reader.highlight.Highlight
import language.LanguageHelper
import logging.Logger
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * 选中文本后的菜单布局组件，也作为菜单 popup 的上层壳，统一维护 popup 生命周期。
 * 支持两种展示模式（由 showNoteContentAboveMenu 控制）：
 * - 普通文本选择：仅展示操作菜单（TTS/复制/翻译/划线等）
 * - 高亮点击（笔记）：在菜单上方额外展示笔记内容区域
 * 位置计算由 SelectionMenuHelper 负责。
 */
class SelectionMenuLayout(
    private val context: Context,
    private val parentView: View,
    private val bookLang: String?,
    private val listener: SelectionMenuListener
) {
    /**
     * Assigned only by inflateBinding; showMenu reads it before showPopupWindow's isInitialized
     * check, so calling showMenu first throws.
     */
    private lateinit var selectionMenuBinding: ReaderBottomBarBinding

    /**
     * Placement from SelectionMenuHelper.computeMenuPlacement. popupX and popupY go to
     * showAtLocation with TOP|START gravity, showArrowUp picks which arrow view is visible, and
     * arrowOffsetX becomes that arrow's start margin after constrainArrowOffsetX clamps it.
     */
    data class InternalParams(
        val popupX: Int,
        val popupY: Int,
        val showArrowUp: Boolean,
        val arrowOffsetX: Int
    )

    /**
     * Non-null from creation in showPopupWindow until the dismiss listener or dismissManually
     * clears it, so each show after a dismiss builds a new PopupWindow.
     */
    private var popupWindow: PopupWindow? = null

    // 当前 popup 的真实坐标。仅在 showPopupWindow() 的 post 中写入，作为 adjustForBottomSheet 的数据源。
    private var popupX = 0
    private var popupY = 0

    // 当前窗口实际 Y 值。仅在 showPopupWindow() / updatePopupYIfChanged() / adjustForBottomSheet() 中写入。
    private var appliedPopupY = 0

    // 当前 popup 的真实高度。仅在 showPopupWindow() 的 post 中写入。
    private var popupHeight = 0
    /**
     * Toggle state of the translate button. It survives between showMenu calls, so a rebuilt
     * translate button starts in the same state, and resetTranslateState clears it when any other
     * action is chosen.
     */
    private var showTranslate = false
    /**
     * Updater captured from the translate button so resetTranslateState can turn the button's look
     * off from outside. It is cleared at the start of each build and stays null when no translate
     * button is added.
     */
    private var updateTranslateSelected: ((Boolean) -> Unit)? = null
    /**
     * Set by dismissManually, passed to onPopupDismissed by the delayed callback, then reset to
     * false there.
     */
    private var manualDismiss = false
    /**
     * True while a delayed onPopupDismissed is scheduled. Both the dismiss listener and
     * dismissManually request the callback, and this flag turns those requests into a single
     * notification.
     */
    private var dismissPending = false

    /**
     * Action callbacks run from button click handlers after the analytics event. onMenuShown runs
     * from showPopupWindow before the posted show executes, and onPopupDismissed arrives 300 ms
     * after a close.
     */
    interface SelectionMenuListener {
        fun onCopy(selectionText: String)
        fun onTts(data: SelectionOperateData)
        fun onCorrect(data: SelectionOperateData)
        fun onNoteClick(data: SelectionOperateData)
        fun onHighlight(data: SelectionOperateData)
        fun onAskAi(data: SelectionOperateData)
        fun onHighlightCancel(data: SelectionOperateData)
        fun onAddNote(data: SelectionOperateData)
        fun onMenuShown()
        fun onEditNote(data: SelectionOperateData)
        fun onTranslate(data: SelectionOperateData)
        fun onPopupDismissed(isManualDismiss: Boolean)
    }

    /**
     * totalWidth is the sum of the widths returned by addButton. popupContentWidth is the widest
     * wrapped row when wrapping happened and totalWidth otherwise. wrappedIconMenus only feeds
     * logging.
     */
    private data class MenuLayoutResult(
        val totalWidth: Float,
        val popupContentWidth: Float,
        val wrappedIconMenus: Boolean
    )

    /**
     * Runnable form of updateArrowsAfterLayout, registered through OneShotPreDrawListener so the
     * arrow state is computed once, just before the scroll view's first draw after the popup is
     * shown.
     */
    class SelectionMenuPreDrawRunnable(
        private val view: View,
        private val allMenusTotalWidth: Int,
        private val popupWidth: Int,
        private val layout: SelectionMenuLayout,
        private val showNoteContentAboveMenu: Boolean,
        private val binding: ReaderBottomBarBinding,
        private val selectionMenuArrowWidth: Int
    ) : Runnable {
        override fun run() {
            updateArrowsAfterLayout(
                allMenusTotalWidth, popupWidth, layout,
                showNoteContentAboveMenu, binding, selectionMenuArrowWidth
            )
        }
    }

    /**
     * Arrow size in pixels, passed to computeMenuPlacement and subtracted at the right end of the
     * clamp in constrainArrowOffsetX.
     */
    private val selectionMenuArrowWidth = context.resources.getDimensionPixelSize(R.dimen.selection_menu_arrow_width_height)
    private val selectionMenuItemDividerWidthPx =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_item_divider_width)
    /**
     * Bubble margin on each side. It is added twice to the first-show popup width, subtracted
     * twice from the screen width in wrapMenuRows, and subtracted twice from popupWidth to get the
     * visible scroll width in updateArrowVisibility.
     */
    private val menuMarginLeftRight =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_bubble_margin_left_right)
    /**
     * Extra inset used at both ends of the arrow clamp in constrainArrowOffsetX.
     */
    private val selectionMenuArrowSmallMarginSelection =
        context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_10)
    /**
     * Gap between the selection and the popup. It is passed to placement only when interaction
     * bounds are present, and it is always subtracted when adjustForBottomSheet lifts the popup.
     */
    private val selectionMenuArrowMarginSelection =
        context.resources.getDimensionPixelSize(R.dimen.selection_menu_arrow_margin_selection)
    private val presenter: SelectionMenuHelper by lazy { SelectionMenuHelper() }
    /**
     * True until the first measurePopupSize call. Only that first call sizes the popup from
     * computed widths instead of measured ones.
     */
    private var firstCreate = true

    /** 由外部调用，在展示菜单前 inflate 布局。 */
    fun inflateBinding() {
        // Builds a fresh view tree with no parent and replaces the binding; the PopupWindow later
        // hosts its root. The !! throws if the layout is not a data-binding layout.
        selectionMenuBinding = DataBindingUtil.bind<ReaderBottomBarBinding>(
            LayoutInflater.from(context).inflate(R.layout.popup_selection_menu, null)
        )!!
    }

    /**
     * 将菜单交互分发给 popup 内容。触点落在 popup 外且为按下事件时关闭翻译弹窗。始终消费事件。
     */
    fun handleTouch(ev: MotionEvent): Boolean {
        // A touch inside the visible popup goes to its content first. A touch outside, or any
        // touch while no popup is shown, falls through.
        if (dispatchTouchToPopup(ev)) {
            return true
        }

        // Only ACTION_DOWN closes the translate sheet; move and up events outside the popup are
        // swallowed with no effect.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            dismissTranslateDialog()
        }
        // Returning true even for outside touches means the caller's own views never receive them
        // while this handler is in use.
        return true
    }

    /**
     * False when no popup exists as well as when one exists but is not showing.
     */
    fun isPopupShowing(): Boolean {
        return popupWindow?.isShowing == true
    }

    fun dismiss() {
        Logger.debug(TAG, "dismiss")
        dismissManually()
    }

    /**
     * Entry point for each show. buildMenuItems and updateNoteLayout must both run before
     * measurePopupSize, because the root is measured with their items and note area in place. If a
     * popup is already showing, showPopupWindow returns early, so the rebuilt items land in the
     * existing views but the popup keeps its old position.
     */
    fun showMenu(data: SelectionOperateData) {
        Logger.debug(TAG, "show")

        // True only when the tapped highlight has NOTE style. This mode selects text buttons, a
        // screen-wide container and no row wrapping.
        val showNoteContentAboveMenu = getShowNoteContentAboveMenuResult(data).show

        // In note mode the container width is fixed to the screen width. Otherwise it wraps its content.
        selectionMenuBinding.flContainer.layoutParams.width = getPopupHeightLimit(showNoteContentAboveMenu)

        val menuResult = buildMenuItems(data)

        Logger.debug(TAG, "show: allMenusWidth=${menuResult.totalWidth}, popupContentWidth=${menuResult.popupContentWidth}, wrappedIconMenus=${menuResult.wrappedIconMenus}")

        updateNoteLayout(data)

        // The pair is (width, height).
        val sizeResult = measurePopupSize(menuResult.popupContentWidth)
        val popupWidth = sizeResult.first
        val popupHeight = sizeResult.second

        Logger.debug(TAG, "show: popupWidth=$popupWidth, popupHeight=$popupHeight")

        // 悬浮窗定位到选区上方或下方
        val internalParams = presenter.computeMenuPlacement(
            data.renderView,
            popupWidth,
            popupHeight,
            selectionMenuArrowWidth,
            data.selectionData.boundingRect,
            data.selectionInteractionBoundsInWindow,
            if (data.selectionInteractionBoundsInWindow != null) selectionMenuArrowMarginSelection else 0
        )
        // Passes the unwrapped sum, not popupContentWidth, so the scroll-arrow check compares the
        // full content width against the popup's visible width.
        showPopupWindow(
            data,
            internalParams,
            popupWidth,
            popupHeight,
            menuResult.totalWidth.toInt(),
            showNoteContentAboveMenu,
            showTranslate
        )
    }

    /**
     * Rebuilds the menu from scratch on each call. It clears menuContainer and restores the
     * horizontal layout and wrap sizes that wrapMenuRows may have changed. It then appends buttons
     * in a fixed order (play, copy, translate, highlight, note, ask AI, correction), and the width
     * each addButton returns is summed to decide wrapping and the first popup width.
     */
    private fun buildMenuItems(data: SelectionOperateData): MenuLayoutResult {
        val selectionData = data.selectionData
        val showNoteContentAboveMenu = getShowNoteContentAboveMenuResult(data).show
        selectionMenuBinding.menuContainer.removeAllViews()
        selectionMenuBinding.menuContainer.orientation = LinearLayout.HORIZONTAL
        selectionMenuBinding.menuContainer.gravity = Gravity.CENTER_VERTICAL
        setMenuContainerSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        // Reset before any button is added, so an updater left from a previous build cannot point
        // at a detached view.
        updateTranslateSelected = null
        var allMenusTotalWidth = 0f

        // Every action except translate calls resetTranslateState first, so choosing another
        // action untoggles translate and closes its sheet.
        if (data.enablePlayThis) {
            allMenusTotalWidth += addButton(selectionMenuBinding.menuContainer, context.getString(com.solviria.app.resource.R.string.str_play_this), R.drawable.ic_play_this, R.drawable.ic_play_this, showNoteContentAboveMenu = showNoteContentAboveMenu, onClick = {
                resetTranslateState()
                AnalyticsUtil.reportEvent("rdify_ainvest_reader_drawtoolbar_ttsBtn")
                listener.onTts(data)
            })
        }

        if (data.enableCopyMenu) {
            // A null selection text is copied as an empty string.
            allMenusTotalWidth += addButton(selectionMenuBinding.menuContainer, context.getString(com.solviria.app.resource.R.string.str_copy), R.drawable.ic_copy, R.drawable.ic_copy, showNoteContentAboveMenu = showNoteContentAboveMenu, onClick = {
                resetTranslateState()
                AnalyticsUtil.reportEvent("rdify_ainvest_reader_drawtoolbar_copyBtn")
                listener.onCopy(selectionData.content.text ?: "")
            })
        }

        // Translate is offered only in plain selection mode and only when the book language
        // differs from the app language. A null bookLang counts as different unless getAppLanguage
        // also returns null.
        if (!showNoteContentAboveMenu) {
            val defaultLanguage = LanguageHelper.getAppLanguage(context)
            if (bookLang != defaultLanguage) {
                // The only toggle button: it passes a selected state and both state callbacks. Its
                // click neither resets translate state nor closes the sheet, and the click handler
                // flips showTranslate before onTranslate runs, so the listener sees the new value.
                allMenusTotalWidth += addButton(
                    container = selectionMenuBinding.menuContainer,
                    text = context.getString(com.solviria.app.resource.R.string.str_menu_translate),
                    icon = R.drawable.ic_translate_unselected,
                    selectedIcon = R.drawable.ic_translate_selected,
                    showNoteContentAboveMenu = false,
                    selected = showTranslate,
                    onSelectedChanged = { showTranslate = it },
                    onSelectedStateUpdaterCreated = { updateTranslateSelected = it },
                    onClick = {
                        AnalyticsUtil.reportEventWithParams(
                            "rdify_ainvest_reader_readerMenu_translateBtn",
                            mapOf(
                                "startStatus" to (bookLang ?: ""),
                                "endStatus" to LanguageHelper.getAppLanguage(context)
                            )
                        )
                        listener.onTranslate(data)
                    }
                )
            }
        }

        // The label and icon switch to the cancel form when shouldShowCanceledUnderline matches.
        // That decision is captured when the menu is built, so the click sends onHighlightCancel
        // or onHighlight from that snapshot, even if highlights change while the menu is open.
        if (data.enableUnderlineMenu) {
            val isShowCanceledUnderline = shouldShowCanceledUnderline(data)
            val textRes =
                if (isShowCanceledUnderline) com.solviria.app.resource.R.string.str_cancel_highlight else com.solviria.app.resource.R.string.str_highlight
            val iconRes =
                if (isShowCanceledUnderline) R.drawable.ic_cancel_highlight else R.drawable.ic_highlight
            allMenusTotalWidth += addButton(selectionMenuBinding.menuContainer, context.getString(textRes), iconRes, iconRes, showNoteContentAboveMenu = showNoteContentAboveMenu, onClick = {
                resetTranslateState()
                AnalyticsUtil.reportEvent("rdify_ainvest_reader_underline_elementClick")
                if (isShowCanceledUnderline) {
                    listener.onHighlightCancel(data)
                } else {
                    listener.onHighlight(data)
                }
            })
        }

        // Same snapshot pattern: the button edits when a NOTE highlight was tapped or any
        // intersecting NOTE relation exists, and adds a note otherwise.
        if (data.enableNoteMenu) {
            val isShowModifyNote = shouldShowModifyNote(data)
            val textRes = if (isShowModifyNote) com.solviria.app.resource.R.string.str_edit_notes else com.solviria.app.resource.R.string.str_add_note
            allMenusTotalWidth += addButton(selectionMenuBinding.menuContainer, context.getString(textRes), R.drawable.ic_notes, R.drawable.ic_notes, showNoteContentAboveMenu = showNoteContentAboveMenu, onClick = {
                resetTranslateState()
                AnalyticsUtil.reportEvent("rdify_ainvest_reader_drawtoolbar_notesMenuItem")
                if (isShowModifyNote) {
                    listener.onEditNote(data)
                } else {
                    listener.onAddNote(data)
                }
            })
        }

        if (data.shouldShowAskAi) {
            allMenusTotalWidth += addButton(
                container = selectionMenuBinding.menuContainer,
                text = context.getString(com.solviria.app.resource.R.string.str_ai_conversation),
                icon = R.drawable.ic_ask_ai,
                selectedIcon = R.drawable.ic_ask_ai,
                showNoteContentAboveMenu = showNoteContentAboveMenu,
                onClick = {
                    resetTranslateState()
                    AnalyticsUtil.reportEventWithParams("rdify_ainvest_reader_drawtoolbar_askAI", mapOf("content" to selectionData.content.text.orEmpty()))
                    listener.onAskAi(data)
                }
            )
        }

        // Correction is the last item, so measureMaxTextWidth sees only the labels added before it
        // and caps this label at the widest of them, unless the language allows unlimited text
        // width. For example, labels of 60, 84 and 72 px give a cap of 84, and a longer correction
        // label is cut with an ellipsis. A null cap leaves the label uncapped.
        if (shouldShowCorrection(data)) {
            allMenusTotalWidth += addButton(selectionMenuBinding.menuContainer, context.getString(com.solviria.app.resource.R.string.str_correction), R.drawable.ic_correction, R.drawable.ic_correction, showNoteContentAboveMenu = showNoteContentAboveMenu, onClick = {
                resetTranslateState()
                AnalyticsUtil.reportEvent("rdify_ainvest_reader_drawtoolbar_audioFix")
                listener.onCorrect(data)
            }, maxTextWidth = measureMaxTextWidth().takeIf { !LanguageHelper.isTextWidthUnlimited(context) })
        }

        // Wrapping applies only in icon mode; note mode keeps a single row inside the scroll view
        // instead.
        val wrappedTotalWidth = if (!showNoteContentAboveMenu) wrapMenuRows(allMenusTotalWidth) else null

        return MenuLayoutResult(
            totalWidth = allMenusTotalWidth,
            popupContentWidth = wrappedTotalWidth ?: allMenusTotalWidth,
            wrappedIconMenus = wrappedTotalWidth != null
        )
    }

    /**
     * Returns the widest label among the current items, measured with each TextView's own paint.
     * Items without contentTv are skipped, and an empty container gives null.
     */
    private fun measureMaxTextWidth(): Int? {
        if (selectionMenuBinding.menuContainer.childCount == 0) return null
        return buildList {
            for (j in 0 until selectionMenuBinding.menuContainer.childCount) {
                val content: TextView? =
                    selectionMenuBinding.menuContainer.getChildAt(j).findViewById<TextView>(R.id.contentTv)
                val width = content?.paint?.measureText(content.text.toString())?.toInt()
                if (width != null) {
                    add(width)
                }
            }
        }.maxOrNull()
    }

    /**
     * UNSPECIFIED specs let the root take its natural size without any screen limit; only the
     * width is clamped afterwards.
     */
    private fun measurePopupSize(popupContentWidth: Float): Pair<Int, Int> {
        // 测量悬浮窗内容尺寸
        selectionMenuBinding.root.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val popupHeight = selectionMenuBinding.root.measuredHeight

        // On the first show the width is the computed content width plus both margins. Later shows
        // take the root's measured width from the measure call above.
        val popupWidth: Number = if (firstCreate) {
            // 首次创建时，直接使用计算出的总宽度
            popupContentWidth + menuMarginLeftRight * 2
        } else {
            // 后续显示时，使用实际测量宽度
            selectionMenuBinding.root.measuredWidth
        }

        val screenWidth = ScreenUtils.getScreenWidth()

        // The popup width is capped at the screen width. The height is the measured height and is not
        // capped.
        val finalPopupWidth = popupWidth.toInt().coerceAtMost(screenWidth)

        Logger.debug(TAG, "getPopupWidthHeight: popupWidth=$popupWidth, finalPopupWidth=$finalPopupWidth, popupHeight=$popupHeight")

        // Cleared after the first measurement, so every later call takes the measured branch, even
        // after the popup is destroyed and recreated.
        firstCreate = false
        return Pair(finalPopupWidth, popupHeight)
    }

    /**
     * Public so callers can turn translate off. It clears the flag, resets the button's look
     * through the stored updater (nothing happens when no translate button exists), and closes the
     * sheet.
     */
    fun resetTranslateState() {
        showTranslate = false
        updateTranslateSelected?.invoke(false)
        dismissTranslateDialog()
    }

    /**
     * Returns without showing when the binding is missing, when the activity is finishing or
     * destroyed, or when a popup is already up; in that last case the new placement is dropped.
     */
    private fun showPopupWindow(
        data: SelectionOperateData,
        internalParams: InternalParams,
        popupWidth: Int,
        popupHeight: Int,
        allMenusTotalWidth: Int,
        showNoteContentAboveMenu: Boolean,
        showTranslate: Boolean
    ) {
        if (!::selectionMenuBinding.isInitialized || !isActivityAlive()) {
            return
        }

        if (popupWindow?.isShowing == true) {
            return
        }

        val binding = selectionMenuBinding
        // The clamped offset becomes the start margin of whichever arrow is visible, which keeps
        // the arrow inside the bubble's horizontal range.
        val arrowOffsetX = constrainArrowOffsetX(internalParams.arrowOffsetX, popupWidth)

        if (internalParams.showArrowUp) {
            binding.arrowUpIv.visibility = View.VISIBLE
            setViewMarginStart(binding.arrowUpIv, arrowOffsetX)
            binding.arrowDownIv.visibility = View.GONE
        } else {
            binding.arrowUpIv.visibility = View.GONE
            binding.arrowDownIv.visibility = View.VISIBLE
            setViewMarginStart(binding.arrowDownIv, arrowOffsetX)
        }
        // Width of the left and right scroll arrows. updateArrowVisibility reserves it as
        // scroll-view padding on the side where an arrow is visible.
        val selectionMenuLeftRightArrowWidth =
            context.resources.getDimensionPixelSize(R.dimen.selection_menu_left_right_arrow_width)

        // Arrows are refreshed when a touch ends or is cancelled, using scrollX at that moment
        // rather than on every move.
        binding.scrollView.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                updateArrowVisibility(
                    allMenusTotalWidth,
                    popupWidth,
                    this@SelectionMenuLayout,
                    showNoteContentAboveMenu,
                    binding,
                    selectionMenuLeftRightArrowWidth
                )
            }
            false // 返回 false 让 HorizontalScrollView 继续处理滚动
        }

        // 左右箭头点击后滚动菜单
        binding.ivSettings.setOnClickListener {
            // 滚动到最左边（第一个菜单）
            binding.scrollView.scrollTo(0, binding.scrollView.y.toInt())
            // HorizontalScrollView.scrollTo updates scrollX at once, so the arrows are recomputed
            // with the new offset.
            updateArrowVisibility(
                allMenusTotalWidth,
                popupWidth,
                this@SelectionMenuLayout,
                showNoteContentAboveMenu,
                binding,
                selectionMenuLeftRightArrowWidth
            )
        }

        binding.ivShare.setOnClickListener {
            // 滚动到最右边
            binding.scrollView.scrollTo(binding.menuContainer.width, binding.scrollView.y.toInt())
            // HorizontalScrollView.scrollTo clamps x to its scroll range, so passing the whole
            // container width lands at the right end.
            updateArrowVisibility(
                allMenusTotalWidth,
                popupWidth,
                this@SelectionMenuLayout,
                showNoteContentAboveMenu,
                binding,
                selectionMenuLeftRightArrowWidth
            )
        }

        // Both dismiss paths clear popupWindow, so this branch runs on every show after a dismiss.
        // The width is fixed to this show's popupWidth, while the height wraps its content.
        if (popupWindow == null) {
            Logger.debug(TAG, "showInternal: create popupWindow")
            popupWindow = PopupWindow(
                binding.root,
                popupWidth, ViewGroup.LayoutParams.WRAP_CONTENT,
                true
            ).apply {
                // Outside touches dismiss the popup. Because it is not focusable, it does not take
                // input focus from the window beneath.
                isOutsideTouchable = true
                isFocusable = false
                elevation = 0f
                setBackgroundDrawable(
                    ColorDrawable(
                        context.getColor(com.solviria.app.core.R.color.core_color_transparent)
                    )
                )
                setAnimationStyle(R.style.SelectionMenuPopupFadeAnimation)
                // Runs for every dismissal, including outside taps and dismissManually. It clears
                // the reference and requests the delayed callback, which dismissPending merges
                // with the manual path's own request.
                setOnDismissListener {
                    Logger.debug(TAG, "onDismiss")
                    popupWindow = null
                    delayCallbackOnDismiss()
                }
            }
        }

        // 显示前重置滚动位置
        binding.scrollView.scrollTo(0, binding.scrollView.y.toInt())

        // The show runs on a later main-thread pass, so the activity check is repeated here in
        // case the activity finished in between.
        parentView.post {
            if (!isActivityAlive()) {
                return@post
            }
            // 在同一个主线程回调内记录坐标并显示弹窗
            this.popupX = internalParams.popupX
            this.popupY = internalParams.popupY
            this.appliedPopupY = internalParams.popupY
            this.popupHeight = popupHeight
            // If a dismiss cleared popupWindow between the post and this callback, nothing is
            // shown, but the coordinates above are still recorded.
            popupWindow?.showAtLocation(parentView, Gravity.TOP or Gravity.START, internalParams.popupX, internalParams.popupY)
            // The arrow state needs the scroll view to be laid out inside the shown popup, so it
            // is deferred to the first pre-draw.
            OneShotPreDrawListener.add(
                binding.scrollView,
                SelectionMenuPreDrawRunnable(
                    binding.scrollView,
                    allMenusTotalWidth,
                    popupWidth,
                    this@SelectionMenuLayout,
                    showNoteContentAboveMenu,
                    binding,
                    selectionMenuLeftRightArrowWidth
                )
            )
        }
        // Called before the posted show runs, so listeners get it even when the posted block later
        // finds the activity dead.
        listener.onMenuShown()
    }

    /** 手动关闭菜单，并延迟通知监听方。 */
    fun dismissManually() {
        // Set before dismissing, so whichever request schedules the delayed callback reports a
        // manual close.
        manualDismiss = true
        if (isPopupShowing()) {
            popupWindow?.dismiss()
        }
        // The reference is cleared and the callback requested even when nothing was showing, so
        // calling this with no popup still produces a delayed onPopupDismissed(true) unless one is
        // already pending.
        popupWindow = null
        delayCallbackOnDismiss()
    }

    private fun isActivityAlive(): Boolean {
        // A context that is not an Activity is treated as alive.
        val activity = context as? Activity ?: return true
        return !activity.isFinishing && !activity.isDestroyed
    }

    /** 延迟 300ms 回调 onPopupDismissed，等待期间的重复调用会被忽略。 */
    private fun delayCallbackOnDismiss() {
        Logger.debug(TAG, "delayCallbackOnDismiss")
        // When the dismiss listener and dismissManually both ask within the 300 ms window, only
        // the first request schedules the callback.
        if (dismissPending) {
            Logger.debug(TAG, "delayCallbackOnDismiss in delay callback onDismiss flow")
            return
        }
        dismissPending = true
        MainThreadUtil.runOnMainThreadDelayed(300L) {
            Logger.debug(TAG, "delayCallbackOnDismiss: isManualDismiss=$manualDismiss")
            listener.onPopupDismissed(manualDismiss)
            // Both flags reset after the listener returns, which ends the pending window.
            manualDismiss = false
            dismissPending = false
        }
    }

    /** 依次取上箭头、菜单区域、根布局的底部位置，均无效时使用记录的 popup 高度。 */
    private fun getArrowUpBottom(): Int {
        val arrowUp = selectionMenuBinding.arrowUpIv
            .takeIf { it.visibility == View.VISIBLE && it.bottom > 0 }
        // A bottom of 0 means the view has not been laid out, so the next source is tried.
        if (arrowUp != null) return arrowUp.bottom
        val container = selectionMenuBinding.flContainer.bottom
        if (container > 0) return container
        val root = selectionMenuBinding.root.height
        return if (root > 0) root else popupHeight
    }

    /** 同上，针对下箭头。 */
    private fun getArrowDownBottom(): Int {
        val arrowDown = selectionMenuBinding.arrowDownIv
            .takeIf { it.visibility == View.VISIBLE && it.bottom > 0 }
        if (arrowDown != null) return arrowDown.bottom
        val container = selectionMenuBinding.flContainer.bottom
        if (container > 0) return container
        val root = selectionMenuBinding.root.height
        return if (root > 0) root else popupHeight
    }

    /** 仅比较当前视图值与上次已应用值；有差异时只更新菜单涂层 Y 坐标。 */
    fun updatePopupYIfChanged() {
        // popupY changes only in the show callback, so the two values differ only after
        // adjustForBottomSheet moved the popup; this moves it back to the recorded Y. Passing -1
        // for width and height keeps the current size.
        if (isPopupShowing() && appliedPopupY != popupY) {
            appliedPopupY = popupY
            popupWindow?.update(popupX, popupY, -1, -1)
        }
    }

    /**
     * The popup's bottom is taken as popupY plus the down arrow's bottom, in the same coordinates
     * as showAtLocation. Example: popupY 900 with bottom 200 overlaps a sheet top of 1000 (1100 >
     * 1000). With an up-arrow bottom of 180 and a margin of 12, the popup moves to 1000 - 180 - 12
     * = 808. If the sheet top were 1200, Y returns to popupY. Results below 0 clamp to 0.
     */
    fun adjustForBottomSheet(bottomSheetTopInParent: Int) {
        if (!isPopupShowing()) return

        // A height of 0 means the show callback has not run yet, so there are no coordinates to
        // adjust.
        if (popupHeight <= 0) return
        val desiredY = if (popupY + getArrowDownBottom() > bottomSheetTopInParent) {
            // 菜单底部超过 bottomSheet 顶部时，改为贴着 bottomSheet 顶部向上放置。
            (bottomSheetTopInParent - getArrowUpBottom() - selectionMenuArrowMarginSelection).coerceAtLeast(0)
        } else {
            popupY
        }

        // Skips the update call when the position would not change.
        if (desiredY == appliedPopupY) return
        appliedPopupY = desiredY
        popupWindow?.update(popupX, desiredY, -1, -1)
    }

    /**
     * Hit-tests raw screen coordinates against the content view's on-screen bounds, with the edges
     * counted as inside. A content view with no size yet counts as a miss.
     */
    private fun dispatchTouchToPopup(ev: MotionEvent): Boolean {
        if (!isPopupShowing()) return false
        val window = popupWindow ?: return false
        val contentView = window.contentView ?: return false
        val contentWidth = contentView.width
        val contentHeight = contentView.height
        if (contentWidth <= 0 || contentHeight <= 0) return false

        val popupLocation = IntArray(2)
        contentView.getLocationOnScreen(popupLocation)
        val localX = ev.rawX - popupLocation[0]
        val localY = ev.rawY - popupLocation[1]
        if (localX < 0f || localY < 0f || localX > contentWidth || localY > contentHeight) {
            return false
        }

        // The event is copied so the original keeps its coordinates. setLocation shifts the copy
        // into view-local space before dispatch, and the copy is recycled afterwards.
        val recycledEvent = MotionEvent.obtain(ev)
        recycledEvent.setLocation(localX, localY)
        val consumed = contentView.dispatchTouchEvent(recycledEvent)
        recycledEvent.recycle()
        return consumed
    }

    /**
     * One wrapped row. Rows wrap their content, so each row is exactly as wide as its items.
     */
    private fun createRowLayout(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.START
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
    }

    /**
     * Wrapping applies only when items exceed the screen width minus both margins. Every item gets the same
     * width: the largest of the fixed icon width and each child's measured width. Rows fill
     * greedily. Example: maxWidth 1000 and item width 220 give 4 per row (880), so 6 items become
     * rows of 4 and 2. The function returns 880.
     */
    private fun wrapMenuRows(allMenusTotalWidth: Float): Float? {
        val container = selectionMenuBinding.menuContainer
        // No children, or a total that fits within maxWidth, returns null and leaves the single
        // row unchanged.
        if (container.childCount <= 0) return null
        val maxWidth = ScreenUtils.getScreenWidth() - menuMarginLeftRight * 2
        if (allMenusTotalWidth <= maxWidth) return null

        val children = ArrayList<View>()
        // Starting from the fixed icon width means no item is narrower than it. Children are
        // detached first, because a view must leave its parent before it can be added to a row.
        var width = getMenuItemFixedWidth()
        while (container.childCount > 0) {
            val child = container.getChildAt(0)
            container.removeViewAt(0)
            child.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            width = width.coerceAtLeast(child.measuredWidth)
            children.add(child)
        }

        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.START
        setMenuContainerSize(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        var maxRowWidth = 0
        var row = createRowLayout()
        var rowWidth = 0
        for (child in children) {
            // A new row starts only when the current row already holds an item, so an item wider
            // than maxWidth still gets a row of its own instead of leaving an empty one.
            if (row.childCount > 0 && rowWidth + width > maxWidth) {
                container.addView(row)
                maxRowWidth = maxRowWidth.coerceAtLeast(rowWidth)
                row = createRowLayout()
                rowWidth = 0
            }
            // Replaces the MATCH_PARENT height set in addIconButton with wrap content, and gives
            // every item the same width.
            child.layoutParams = LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            row.addView(child)
            rowWidth += width
        }
        if (row.childCount > 0) {
            container.addView(row)
            maxRowWidth = maxRowWidth.coerceAtLeast(rowWidth)
        }
        // The container is fixed to the widest row, so the measurement in measurePopupSize reports
        // that width.
        setMenuContainerSize(maxRowWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
        return maxRowWidth.toFloat()
    }

    /**
     * Changes the existing params in place and reassigns them, so the view requests a new layout.
     */
    private fun setMenuContainerSize(width: Int, height: Int) {
        selectionMenuBinding.menuContainer.layoutParams = selectionMenuBinding.menuContainer.layoutParams.apply {
            this.width = width
            this.height = height
        }
    }

    /**
     * Looks up the sheet by tag in the activity's support FragmentManager. Nothing happens when
     * the context does not lead to a FragmentActivity or when no such dialog is present.
     */
    private fun dismissTranslateDialog() {
        val activity = context.findFragmentActivity() ?: return
        val fragmentManager = activity.supportFragmentManager
        (fragmentManager.findFragmentByTag("translate_bottom_sheet_dialog") as? RNTranslateDialog)?.dismiss()
    }

    /**
     * Unwraps ContextWrapper base contexts one at a time until a FragmentActivity is found, and
     * returns null once the chain ends.
     */
    private fun Context.findFragmentActivity(): FragmentActivity? {
        var current: Context? = this
        while (current != null) {
            if (current is FragmentActivity) {
                return current
            }
            current = (current as? ContextWrapper)?.baseContext
        }
        return null
    }

    /**
     * Used as flContainer's width: the full screen width in note mode, wrap content otherwise.
     */
    private fun getPopupHeightLimit(showNoteContentAboveMenu: Boolean): Int {
        return if (showNoteContentAboveMenu) {
            ScreenUtils.getScreenWidth()
        } else {
            ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

    /**
     * Returns true at once when the tapped highlight is an underline. Otherwise it counts grouped
     * CFI relations with UNDERLINE style whose compare result is EQUAL or B_CONTAINS_A, and a
     * count above zero in either gives true; other compare results do not count.
     */
    private fun shouldShowCanceledUnderline(data: SelectionOperateData): Boolean {
        data.clickedHighlight?.takeIf { it.style == HighlightStyle.UNDERLINE }?.let {
            return true
        }

        val groupedRelations = data.groupedRelations
        val equalCount = CfiRelations.countByResultAndStyle(
            groupedRelations,
            CFIUtil.CfiCompareResult.EQUAL,
            HighlightStyle.UNDERLINE
        )
        val bContainsACount = CfiRelations.countByResultAndStyle(
            groupedRelations,
            CFIUtil.CfiCompareResult.B_CONTAINS_A,
            HighlightStyle.UNDERLINE
        )
        val shouldShowCanceledUnderline = equalCount > 0 || bContainsACount > 0
        Logger.debug(
            TAG,
            "ifShowCanceledUnderline: ifShowCanceledUnderline=$shouldShowCanceledUnderline, " +
                "equalCount=$equalCount, bContainsACount=$bContainsACount"
        )
        return shouldShowCanceledUnderline
    }

    /**
     * Same shape as shouldShowCanceledUnderline, but with NOTE style and every compare result in
     * CfiCompareResult.intersecting().
     */
    private fun shouldShowModifyNote(data: SelectionOperateData): Boolean {
        data.clickedHighlight?.takeIf { it.style == HighlightStyle.NOTE }?.let {
            return true
        }

        val groupedRelations = data.groupedRelations
        val matchingCount = CfiRelations.countMatchingStyle(
            groupedRelations,
            CFIUtil.CfiCompareResult.intersecting(),
            HighlightStyle.NOTE
        )
        val shouldShowModifyNote = matchingCount > 0
        Logger.debug(
            TAG,
            "ifShowModifyNote: ifShowModifyNote=$shouldShowModifyNote, " +
                "ifShowModifyNote=$shouldShowModifyNote"
        )
        return shouldShowModifyNote
    }

    /**
     * Only a tapped highlight with NOTE style turns on note mode. The highlight is returned with
     * the flag so its note text can be shown.
     */
    private fun getShowNoteContentAboveMenuResult(data: SelectionOperateData): ShowNoteContentAboveMenuResult {
        data.clickedHighlight?.takeIf { it.style == HighlightStyle.NOTE }?.let { highlight ->
            return ShowNoteContentAboveMenuResult(true, highlight)
        }
        return ShowNoteContentAboveMenuResult(false)
    }

    /**
     * The click listener is set only when the note area is shown, and showHighlight is always
     * non-null in that case. When the area is hidden, the text is set to empty.
     */
    private fun updateNoteLayout(data: SelectionOperateData) {
        val result = getShowNoteContentAboveMenuResult(data)
        val modifiedHighlight = result.showHighlight
        val shouldShow = result.show
        selectionMenuBinding.noteLayout.visibility = if (shouldShow) View.VISIBLE else View.GONE
        selectionMenuBinding.tvTitle.text = modifiedHighlight?.note ?: ""
        if (shouldShow) {
            selectionMenuBinding.noteLayout.setOnSingleClickListener {
                if (modifiedHighlight != null) {
                    listener.onNoteClick(data)
                } else {
                    Logger.warn(TAG, "updateNoteLayoutAndValue: modifiedHighlight is null")
                }
            }
        }
    }

    /**
     * Width is start padding + label width + end padding, plus the divider width when the divider
     * is visible. Example: padding of 24 on each side, a 60 px label and a 1 px divider give 109.
     */
    private fun measureTextMenuItemWidth(binding: SimpleTextBinding, text: String): Float {
        val widthForLabel = binding.contentTv.paint.measureText(text)
        var totalWidth = binding.contentTv.paddingStart + widthForLabel + binding.contentTv.paddingEnd
        if (binding.divider.visibility == View.VISIBLE) {
            totalWidth += selectionMenuItemDividerWidthPx
        }
        Logger.debug(TAG, "addButton: textWidth=$widthForLabel totalWidth=$totalWidth")
        return totalWidth
    }

    /**
     * Minimum item width. Icon items are never narrower than this, and all wrapped items use at
     * least this width.
     */
    private fun getMenuItemFixedWidth(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.selection_menu_icon_width)
    }

    private fun getMenuItemPadding(): Int {
        return context.resources.getDimensionPixelSize(R.dimen.selection_menu_item_padding_start_end)
    }

    private fun setMenuContainerPadding(paddingStart: Int, paddingEnd: Int) {
        selectionMenuBinding.scrollView.setPadding(paddingStart, 0, paddingEnd, 0)
    }

    /**
     * Text-only item used in note mode. The divider is hidden only for the first child, so the
     * item's position affects both the divider and the returned width. Returns 0 and adds nothing
     * when binding fails.
     */
    private fun addTextButton(
        container: LinearLayout,
        text: String,
        selected: Boolean,
        onSelectedChanged: ((Boolean) -> Unit)?,
        onSelectedStateUpdaterCreated: ((((Boolean) -> Unit) -> Unit))?,
        onClick: () -> Unit
    ): Float {
        var localSelected = selected
        val inflater = LayoutInflater.from(context)
        val binding = DataBindingUtil.bind<SimpleTextBinding>(
            inflater.inflate(R.layout.item_popup_selection_menu, container, false)
        ) ?: return 0f
        val horizontalPadding = getMenuItemPadding()
        binding.contentTv.setPadding(horizontalPadding, 0, horizontalPadding, 0)
        binding.contentTv.text = text
        // Declared lateinit so the lambda can be assigned after declaration. It updates the
        // localSelected flag that the click listener also reads.
        lateinit var updateTextColor: (Boolean) -> Unit
        updateTextColor = { isSelected ->
            localSelected = isSelected
            applyTextColor(
                renderView = binding.contentTv,
                isSelected = localSelected,
                normalTextColorRes = R.color.reader_selection_menu_text_color
            )
        }
        binding.divider.visibility = if (container.childCount == 0) View.GONE else View.VISIBLE
        updateTextColor(localSelected)
        // Hands the updater to the caller. For translate it is stored in updateTranslateSelected,
        // so external resets reach this item's localSelected.
        onSelectedStateUpdaterCreated?.invoke(updateTextColor)
        // For toggle items the state flips and is reported before onClick runs; plain items only
        // run onClick.
        binding.root.setOnClickListener {
            if (onSelectedChanged != null) {
                localSelected = !localSelected
                onSelectedChanged(localSelected)
                updateTextColor(localSelected)
            }
            onClick()
        }
        val totalWidth = measureTextMenuItemWidth(binding, text)
        binding.root.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(binding.root)
        return totalWidth
    }

    /**
     * Icon-plus-label item used for plain selections. Width is the larger of the capped label
     * width and the fixed icon width, plus both horizontal paddings. Example: a fixed width of 56,
     * a 100 px label capped at 84, and padding of 12 on each side give 84 + 24 = 108, while a 40
     * px label gives 56 + 24 = 80.
     */
    private fun addIconButton(
        container: LinearLayout,
        text: String,
        icon: Int,
        selectedIcon: Int,
        selected: Boolean,
        onSelectedChanged: ((Boolean) -> Unit)?,
        onSelectedStateUpdaterCreated: ((((Boolean) -> Unit) -> Unit))?,
        maxTextWidth: Int?,
        onClick: () -> Unit
    ): Float {
        val inflater = LayoutInflater.from(context)
        val binding =
            DataBindingUtil.bind<ChapterItemBinding>(
                inflater.inflate(
                    R.layout.item_popup_selection_menu_with_icon,
                    container,
                    false
                )
            ) ?: return 0f

        val root = binding.root
        val horizontalPadding = getMenuItemPadding()
        val verticalPadding = context.resources.getDimensionPixelSize(com.solviria.app.core.R.dimen.dp_6)
        root.setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        )

        // Sets the starting icon; updateTextColor below sets it again for the same state.
        binding.ivIcon.setImageResource(if (selected) selectedIcon else icon)

        if (maxTextWidth != null) {
            binding.contentTv.maxWidth = maxTextWidth
        }
        // With maxWidth set, a long label ends in an ellipsis, matching the capped width used in
        // the total.
        binding.contentTv.ellipsize = TextUtils.TruncateAt.END
        binding.contentTv.text = text
        val textWidth = binding.contentTv.paint.measureText(text)
        val textLimitedWidth =
            if (maxTextWidth != null) textWidth.coerceAtMost(maxTextWidth.toFloat()) else textWidth
        val measuredWidth = textLimitedWidth.coerceAtLeast(getMenuItemFixedWidth().toFloat())
        val totalWidth = measuredWidth + root.paddingStart + root.paddingEnd

        var localSelected = selected
        lateinit var updateTextColor: (Boolean) -> Unit
        updateTextColor = { isSelected ->
            localSelected = isSelected
            binding.ivIcon.setImageResource(if (isSelected) selectedIcon else icon)
            applyTextColor(
                renderView = binding.contentTv,
                isSelected = localSelected,
                normalTextColorRes = R.color.reader_icon_selection_menu_text_color
            )
        }
        updateTextColor(localSelected)
        onSelectedStateUpdaterCreated?.invoke(updateTextColor)

        root.setOnClickListener {
            if (onSelectedChanged != null) {
                localSelected = !localSelected
                onSelectedChanged(localSelected)
                updateTextColor(localSelected)
            }
            onClick()
        }
        root.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        container.addView(root)
        return totalWidth
    }

    private fun applyTextColor(
        renderView: TextView,
        isSelected: Boolean,
        normalTextColorRes: Int
    ) {
        renderView.setTextColor(ContextCompat.getColor(context, normalTextColorRes))
    }

    /**
     * 添加一个菜单按钮，返回其占用宽度，累加到 allMenusTotalWidth。
     * @param maxTextWidth 图标版本专用，最大文字宽度限制，用于控制单个菜单容器宽度。
     */
    private fun addButton(
        container: LinearLayout,
        text: String,
        icon: Int,
        selectedIcon: Int,
        showNoteContentAboveMenu: Boolean,
        selected: Boolean = false,
        onSelectedChanged: ((Boolean) -> Unit)? = null,
        onSelectedStateUpdaterCreated: ((((Boolean) -> Unit) -> Unit))? = null,
        maxTextWidth: Int? = null,
        onClick: () -> Unit
    ): Float {
        // Note mode adds text buttons, ignoring icon and maxTextWidth; otherwise icon buttons are
        // added.
        return if (showNoteContentAboveMenu) {
            addTextButton(
                container = container,
                text = text,
                selected = selected,
                onSelectedChanged = onSelectedChanged,
                onSelectedStateUpdaterCreated = onSelectedStateUpdaterCreated,
                onClick = onClick
            )
        } else {
            addIconButton(
                container = container,
                text = text,
                icon = icon,
                selectedIcon = selectedIcon,
                selected = selected,
                onSelectedChanged = onSelectedChanged,
                onSelectedStateUpdaterCreated = onSelectedStateUpdaterCreated,
                maxTextWidth = maxTextWidth,
                onClick = onClick
            )
        }
    }

    /**
     * Offered only when the text is non-null, at most 300 characters long, and a TTS service is
     * present. An empty selection passes the length check.
     */
    private fun shouldShowCorrection(data: SelectionOperateData): Boolean {
        val selectedText = data.selectionData.content.text
        return selectedText != null &&
            selectedText.length <= 300 &&
            data.hasTtsService
    }

    /**
     * Example: margins of 16, an inset of 10, an arrow of 24 and a popupWidth of 300 give the
     * range 26..250, so a requested 5 becomes 26. maxOffset is raised to at least minOffset
     * because coerceIn throws when min exceeds max: a popupWidth of 50 gives -10, which is raised
     * to 26, so the offset is 26.
     */
    private fun constrainArrowOffsetX(requestedOffsetX: Int, popupWidth: Int): Int {
        val minOffset = menuMarginLeftRight + selectionMenuArrowSmallMarginSelection
        val maxOffset = popupWidth - menuMarginLeftRight - selectionMenuArrowSmallMarginSelection -
            selectionMenuArrowWidth
        val constrainedOffset = requestedOffsetX.coerceIn(minOffset, maxOffset.coerceAtLeast(minOffset))
        if (constrainedOffset != requestedOffsetX) {
            Logger.debug(
                TAG,
                "constrainArrowOffsetX: requested=$requestedOffsetX, constrained=$constrainedOffset, popupWidth=$popupWidth"
            )
        }
        return constrainedOffset
    }

    /**
     * Does nothing when the arrow's params are not margin params. Reassigning the params makes the
     * view lay out again.
     */
    private fun setViewMarginStart(view: View, marginStart: Int) {
        val layoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        layoutParams.marginStart = marginStart
        view.layoutParams = layoutParams
    }

    /**
     * showHighlight is set only when show is true.
     */
    data class ShowNoteContentAboveMenuResult(
        val show: Boolean,
        val showHighlight: Highlight? = null
    )

    companion object {
        private const val TAG = "SelectionMenuPopup"

        /** 在选区菜单定位完成后刷新可滚动菜单的左右箭头状态。 */
        fun updateArrowsAfterLayout(
            allMenusTotalWidth: Int,
            popupWidth: Int,
            layout: SelectionMenuLayout,
            showNoteContentAboveMenu: Boolean,
            binding: ReaderBottomBarBinding,
            selectionMenuLeftRightArrowWidth: Int
        ) {
            updateArrowVisibility(
                allMenusTotalWidth, popupWidth, layout, showNoteContentAboveMenu, binding,
                selectionMenuLeftRightArrowWidth
            )
        }

        /**
         * Scroll arrows apply only in note mode, when the full content width exceeds popupWidth
         * minus both margins. At the left end only ivShare shows, with end padding. At or past
         * maxScrollX only ivSettings shows, with start padding. Example: content 900, popup 700
         * and margins of 16 give a visible width of 668 and a maxScrollX of 232.
         */
        private fun updateArrowVisibility(
            allMenusTotalWidth: Int,
            popupWidth: Int,
            layout: SelectionMenuLayout,
            showNoteContentAboveMenu: Boolean,
            binding: ReaderBottomBarBinding,
            selectionMenuLeftRightArrowWidth: Int
        ) {
            val marginSelection = layout.menuMarginLeftRight
            val visibleWidth = popupWidth - marginSelection * 2
            val canScroll = showNoteContentAboveMenu && allMenusTotalWidth > visibleWidth

            Logger.debug(
                TAG,
                "updateArrowVisibility: popupWidth=$popupWidth, contentWidth=$allMenusTotalWidth, " +
                        "visibleWidth=$visibleWidth, menuBubbleMarginLeftRight=$marginSelection, canScroll=$canScroll"
            )

            if (!canScroll) {
                binding.ivSettings.visibility = View.GONE
                binding.ivShare.visibility = View.GONE
                layout.setMenuContainerPadding(0, 0)
                return
            }

            val currentScrollX = binding.scrollView.scrollX
            val maxScrollX = (allMenusTotalWidth - visibleWidth).coerceAtLeast(0)

            // Between the two ends neither branch runs, so the arrows and padding keep the state
            // they already had.
            if (currentScrollX <= 0) {
                binding.ivSettings.visibility = View.GONE
                binding.ivShare.visibility = View.VISIBLE
                layout.setMenuContainerPadding(0, selectionMenuLeftRightArrowWidth)
            } else if (currentScrollX >= maxScrollX) {
                binding.ivSettings.visibility = View.VISIBLE
                binding.ivShare.visibility = View.GONE
                layout.setMenuContainerPadding(selectionMenuLeftRightArrowWidth, 0)
            }
        }
    }
}
