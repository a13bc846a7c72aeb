/*
 * Shows a popup selection menu over the reader and sends each menu action to the view model, to
 * analytics, to a dialog or to a callback supplied by the caller. The popup is built lazily on the
 * first showSelectionMenu call and then reused, and the listener made by createPopupListener calls
 * back into the controller's hide and dismiss methods. The SELECTION intervention on listen-read
 * sync is switched on when the menu shows and off when the popup reports a dismissal. Translation
 * sets a separate TRANSLATION intervention that stays on until its dialog is dismissed.
 */
package com.solviria.app.reader.page.note

import android.content.Context
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleCoroutineScope
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.reader.Reader
import com.solviria.app.reader.page.InterventionSource
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.utils.HighlightSentenceParser
import com.solviria.app.reader.utils.extensions.resolveLanguage
import com.solviria.app.reader.utils.extensions.trimToSentence
import com.solviria.app.reader.widget.TtsErrorCommitDialog
import com.solviria.app.resource.R
import translation.TranslateParams
import app.rn.translate.TranslateDialogLauncher
import kotlinx.coroutines.launch
import logging.Logger
import analytics.ReaderEvent

/**
 * 划词菜单控制器（封装 [SelectionMenuLayout] 的显示/操作/收起）
 */
class ReaderSelectionMenuController(
    private val context: Context,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val parentView: View,
    private val fragmentManager: FragmentManager,
    private val translateFragmentManager: FragmentManager,
    private val activityViewModel: ReaderViewModel,
    private val bookLang: String?,
    /** 清除阅读器内部选择状态的回调 */
    private val clearSelection: () -> Unit,
    // ---- 业务逻辑回调（默认空实现） ----
    private val onUnderline: (SelectionOperateData, dismiss: () -> Unit) -> Unit = { _, _ -> },
    private val onCancelUnderline: (SelectionOperateData, dismiss: () -> Unit) -> Unit = { _, _ -> },
    private val onAddNote: (SelectionOperateData) -> Unit = {},
    private val onModifyNote: (SelectionOperateData) -> Unit = {},
    private val onClickNoteText: (SelectionOperateData, dismiss: () -> Unit) -> Unit = { _, _ -> },
    private val onAiConversation: (SelectionOperateData, dismiss: () -> Unit) -> Unit = { _, _ -> },
    private val onHideSelectionUi: () -> Unit = {},
    private val tag: String = "ReaderSelectionMenuController",
) {
    // Stays null until the first showSelectionMenu call; until then every public method here does
    // nothing, and dispatchTouchEvent returns true.
    private var selectionMenu: SelectionMenuLayout? = null

    /**
     * 统一创建菜单监听，所有 menu item 默认行为都在此集中处理。
     */
    private fun createPopupListener(): SelectionMenuLayout.SelectionMenuListener {
        // Copy and Listen hide the selection UI themselves. The highlight, note-click and ask-AI
        // callbacks get hideSelectionUI as their dismiss argument and choose when to call it. The
        // add-note and edit-note callbacks get no dismiss argument at all.
        return object : SelectionMenuLayout.SelectionMenuListener {

            override fun onCopy(selectionText: String) {
                Logger.debug(tag, "onCopy")
                activityViewModel.copySelectionText(selectionText)
                // The selection is copied before the UI is hidden and cleared.
                hideSelectionUI()
                trackAction("ReaderBubble_Click_Copy")
            }

            override fun onTts(data: SelectionOperateData) {
                Logger.debug(tag, "onPlayThis")
                trackAction("ReaderBubble_Click_ListenHere")
                // The selection UI is hidden before playback starts, so the Listen action always
                // closes the menu.
                hideSelectionUI()
                // 优先使用选区自带的播放起点，其次是选区起点最近的句子，最后回退到选区 locator
                val locator = data.playThisLocator
                    ?: data.selectionData.sentenceLocators.selectStartNearestSentenceLocator
                    ?: data.selectionData.locator.trimToSentence(
                        activityViewModel.publicationOrEmpty.manifest.metadata.language
                    ).also {
                        // Runs only on the last fallback, because also is attached to the
                        // trimToSentence branch alone.
                        Logger.warn(tag, "onPlayThis: selectStartNearestSentenceLocator is null, fallback to selectionData.locator.firstUtterance")
                    }
                activityViewModel.playThis(locator)
            }

            override fun onCorrect(data: SelectionOperateData) {
                Logger.debug(tag, "onCorrect")
                // Uses fragmentManager rather than translateFragmentManager and leaves the menu
                // open.
                TtsErrorCommitDialog(data).show(fragmentManager, "tts_error_commit")
                trackAction("ReaderBubble_Click_ReportAudio")
            }

            override fun onNoteClick(data: SelectionOperateData) {
                Logger.debug(tag, "onClickNoteText")
                // Passing hideSelectionUI as the dismiss argument lets the caller close the menu
                // once its own work is done.
                onClickNoteText(data) { hideSelectionUI() }
            }

            override fun onHighlight(data: SelectionOperateData) {
                Logger.debug(tag, "onUnderline")
                onUnderline(data) { hideSelectionUI() }
            }

            override fun onHighlightCancel(data: SelectionOperateData) {
                Logger.debug(tag, "onCancelUnderline")
                onCancelUnderline(data) { hideSelectionUI() }
            }

            override fun onAddNote(data: SelectionOperateData) {
                Logger.debug(tag, "onAddNote")
                // The name is qualified because, inside this object, a bare onAddNote means this
                // override itself, and calling it would recurse.
                this@ReaderSelectionMenuController.onAddNote(data)
            }

            override fun onEditNote(data: SelectionOperateData) {
                Logger.debug(tag, "onModifyNote")
                // No qualifier is needed because the constructor callback and the override have
                // different names.
                onModifyNote(data)
            }

            override fun onAskAi(data: SelectionOperateData) {
                Logger.debug(tag, "onAiConversation")
                onAiConversation(data) { hideSelectionUI() }
            }

            override fun onTranslate(data: SelectionOperateData) {
                Logger.debug(tag, "onTranslate")
                // 隐藏selectionMenu弹窗
                dismissSelectionMenu()
                // Only the popup is dismissed here, so the reader selection stays visible while
                // the dialog is open. It is cleared in onDialogDismissed.
                showTranslateDialog(data)
            }

            override fun onPopupDismissed(isManualDismiss: Boolean) {
                Logger.debug(tag, "onDismiss: isManualDismiss=$isManualDismiss")
                // Only a non-manual dismissal clears the reader selection, so hideMenu
                // (dismissManually) leaves the selection in place.
                if (!isManualDismiss) {
                    clearSelection()
                }
                // 解除划词对 listen-read-sync 的干预
                activityViewModel.listenReadSyncManager.setInterventionActive(InterventionSource.SELECTION, false)
            }

            override fun onMenuShown() {
                Logger.debug(tag, "onShow")
                activityViewModel.listenReadSyncManager.setInterventionActive(InterventionSource.SELECTION, true)
            }
        }
    }

    /** 埋点：统一通过 Reader.emitAnalytics 上报 */
    private fun trackAction(action: String) {
        Reader.emitAnalytics(ReaderEvent(action))
    }

    /** 展示翻译弹窗；选区文本为空时仅提示 */
    private fun showTranslateDialog(data: SelectionOperateData) {
        val selectionText = data.selectionData.text.highlight
        // A null or empty highlight shows a toast and returns before any intervention is set or
        // any dialog opens.
        if (selectionText.isNullOrEmpty()) {
            Logger.warn(tag, "showTranslateDialog: selection text is empty")
            ToastUtils.showShort(R.string.str_selection_empty)
            return
        }

        // Null before, highlight or after text is passed as an empty string; the parser result may
        // still be null.
        val parser = HighlightSentenceParser.parse(
            data.selectionData.text.before ?: "",
            data.selectionData.text.highlight ?: "",
            data.selectionData.text.after ?: ""
        )
        Logger.debug(tag, "HighlightSentenceResult = $parser")

        // 在译文上下文中匹配高亮所在句子
        val hlSentence = parser?.sentence
        val translationContext = data.translationContext
        // A match is tried only when there is a translation context and the parser matched a
        // non-empty sentence; otherwise the result is null and the parameters below fall back to
        // the parser's values.
        val matchHlSentenceResult =
            if (translationContext != null
                && parser != null
                && parser.isMatched
                && !hlSentence.isNullOrEmpty()
            ) {
                translationContext.findMatch(hlSentence)
            } else {
                null
            }

        // Set before the dialog opens; only onDialogDismissed turns it off again.
        activityViewModel.listenReadSyncManager.setInterventionActive(InterventionSource.TRANSLATION, true)

        // translate and selectedIdx prefer the translated match. With no translationContext they
        // become parser.highlightText and parser.highlightIndex. The sheet-top, outside-touch and
        // sliding callbacks route back into setSheetTop, dispatchTouchEvent and hideMenu.
        TranslateDialogLauncher
            .showTranslateDialog(
                translateFragmentManager,
                TranslateParams(
                    original = parser?.sentence,
                    translate = matchHlSentenceResult?.sentence ?: parser?.highlightText,
                    bookLang = activityViewModel.publicationOrEmpty.manifest.metadata.language?.resolveLanguage(),
                    selectedIdx = matchHlSentenceResult?.wordStartIndex ?: parser?.highlightIndex
                ),
                onSheetTopChanged = { safeBottom -> setSheetTop(safeBottom) },
                onOutsideSheetTouch = { event -> dispatchTouchEvent(event) },
                onSheetSliding = { hideMenu() },
                onDialogDismissed = {
                    Logger.debug(tag, "showTranslateDialog: dialog dismissed")
                    hideSelectionUI()
                    clearSelectionMenu()
                    activityViewModel.listenReadSyncManager.setInterventionActive(InterventionSource.TRANSLATION, false)
                    lifecycleScope.launch {
                        // Runs inside lifecycleScope.launch, after the TRANSLATION intervention
                        // has been cleared, so it is tied to that scope's lifecycle.
                        activityViewModel.listenReadSyncManager.resumeSync()
                    }
                },
                onDialogStateChanged = {
                    when(it) {
                        // Only state value 3 is tracked. Any other state gives null, which is
                        // discarded.
                        3 -> AnalyticsUtil.trackEvent("rdify_ainvest_reader_trans_transPopupSwipeUp")
                        else -> null
                    }
                }
            )
    }

    /** 收起划词菜单 */
    fun dismissSelectionMenu() {
        Logger.debug(tag, "dismissSelectionMenu")
        // Unlike hideMenu, this calls dismiss rather than dismissManually.
        selectionMenu?.dismiss()
    }

    fun hideMenu() {
        selectionMenu?.dismissManually()
    }

    fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With no menu built yet, this returns true.
        return selectionMenu?.handleTouch(event) ?: true
    }

    /** 隐藏划词相关 UI（菜单 + 阅读器内部选择状态） */
    fun hideSelectionUI() {
        Logger.debug(tag, "hideSelectionUI: dismiss menu and clear selection")
        // The order is: menu dismissed, then the reader's internal selection cleared, then the
        // caller's onHideSelectionUi hook.
        dismissSelectionMenu()
        clearSelection()
        onHideSelectionUi()
    }

    fun showMenu() {
        // Despite its name, this only resets the existing menu's translate state; it neither
        // creates nor shows a menu.
        selectionMenu?.resetTranslateState()
    }

    /** 刷新菜单位置 */
    fun clearSelectionMenu() {
        // Called from the translation dialog's dismissal, right after hideSelectionUI.
        selectionMenu?.updatePopupYIfChanged()
    }

    /** 统一处理选区变化/锁定切换的菜单展示 */
    fun showSelectionMenu(data: SelectionOperateData) {
        Logger.debug(tag, "showSelectionMenu: playThis=${data.enablePlayThis}, copy=${data.enableCopyMenu}, " +
                "underline=${data.enableUnderlineMenu}, note=${data.enableNoteMenu}, " +
                "ttsCorrect=${data.hasTtsService}, askAi=${data.shouldShowAskAi}, " +
                "clickedHighlight=${data.clickedHighlight != null}")
        // inflateBinding runs once, before the first showMenu. Later calls reuse the same layout
        // and the same listener.
        if (selectionMenu == null) {
            selectionMenu = SelectionMenuLayout(context, parentView, bookLang, createPopupListener()).apply {
                inflateBinding()
            }
        }
        selectionMenu?.showMenu(data)
    }

    fun setSheetTop(sheetTop: Int) {
        // Receives the value from the translation dialog's onSheetTopChanged callback.
        selectionMenu?.adjustForBottomSheet(sheetTop)
    }

    /** The controller as the TXT reader page builds it: "ask AI" hands the selection on. */
    constructor(
        context: Context,
        scope: LifecycleCoroutineScope,
        rootView: View,
        childFragmentManager: FragmentManager,
        fragmentManager: FragmentManager,
        viewModel: ReaderViewModel,
        bookLanguage: String?,
        clearNativeSelection: () -> Unit,
        forwardSelectionToAi: (SelectionOperateData, () -> Unit) -> Unit,
        logTag: String,
    ) : this(
        context, scope, rootView, fragmentManager, childFragmentManager, viewModel, bookLanguage, clearNativeSelection,
        onAiConversation = forwardSelectionToAi, tag = logTag,
    )
}
