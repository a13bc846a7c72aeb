/*
 * Shows a full-screen bottom dialog where the reader chats with an AI about the book, using the
 * activity-scoped ReaderViewModel and its aiConversationUseCase as the single source of messages.
 * onDialogCreated wires everything in order: keyboard watcher, views, flow observers, quote bar,
 * RAG init and the first history load. While resumed, three collectors render conversation state
 * into ConversationAdapter, decide whether scroll-to-bottom events apply, and turn
 * readingStateFlow RAG states into button styling and system messages. Scrolling near the top
 * pages in older messages; the paging path sets pendingScrollToBottom and newItemsCount so the
 * next state emission keeps the reader's anchor. The unsent draft is saved in onPause and restored
 * in onResume.
 */
package com.solviria.app.reader.widget.aiconversation

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import telsaria.TelsaRiaData
import com.blankj.utilcode.util.KeyboardUtils
import com.blankj.utilcode.util.StringUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnClickWithDelay
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseDialog
import com.solviria.app.core.utils.ScrollToBottomHelper
import com.solviria.app.core.utils.ViewUtils
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.app.reader.page.ReaderViewModel
import com.solviria.app.reader.page.note.SelectionOperateData
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.usecase.ScrollToBottomEvent
import com.skydoves.balloon.ArrowOrientation
import com.skydoves.balloon.ArrowPositionRules
import com.skydoves.balloon.Balloon
import com.skydoves.balloon.BalloonAnimation
import com.vip.list.util.divider
import com.vip.list.util.linear
import com.vip.list.util.spacing
import app.reader.databinding.AiConversationBaseBinding
import kotlinx.coroutines.launch
import logging.Logger
import ok.RagState
import tk.ChapterInfo
import tk.ConversationMessage
import analytics.ReaderEvent
import keyboard.KeyboardWatcher
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import com.solviria.app.core.R as CoreR
import com.solviria.app.resource.R as ResR

/**
 * Keeps only view and scroll bookkeeping locally; messages, draft text and RAG state are read from
 * and written to the shared view model, so a new instance picks them up again.
 */
class AiConversationDialog: BaseDialog() {

    /**
     * Items added by the last loadMore, computed as adapter count after minus before.
     * restoreScrollPosition adds it to the saved position and resets it to 0 inside its posted
     * block; e.g. 20 items before and 40 after gives 20.
     */
    private var newItemsCount = 0
    /**
     * Set by loadMoreConversations so the next non-empty state emission saves the first visible
     * position before setMessages and restores it after, instead of a plain update; cleared once
     * that emission is handled.
     */
    private var pendingScrollToBottom = false

    /**
     * Filled from dp_30 in bindViews and handed to spacing() in setupRecyclerView.
     */
    private var itemSpacing: Int = 0


    // 键盘观察者
    private var keyboardWatcher: KeyboardWatcher? = null

    // 滚动到底部的工具
    private val scrollHelper by lazy {
        // Lazy, so it is built on first scroll request, after binding is set; the two numeric
        // arguments are passed straight to ScrollToBottomHelper.
        ScrollToBottomHelper(binding.conversationRecyclerView, 150, 120L)
    }

    companion object {
        /**
         * Log tag used by every Logger call in this class.
         */
        private const val TAG = "AiConversationDialog"

        /**
         * Returns a fresh dialog with no quote; call setQuote before the dialog is created if the
         * quote bar should show it.
         */
        fun create5(): AiConversationDialog {
            return AiConversationDialog()
        }
    }

    /**
     * Built on the first showRagOpenSuccessBalloon call and reused afterwards.
     */
    private var ragBalloon: Balloon? = null
    // 标记是否正在启动 RAG
    private var ragActivating = false

    /**
     * Trimmed text of the last sent question, reported with the stop-answer analytics event; "" is
     * sent when nothing was asked yet.
     */
    private var lastQuestion:String? = null

    /**
     * Assigned in bindViews; every view access in this class goes through it.
     */
    private lateinit var binding: AiConversationBaseBinding
    /**
     * Selection quoted into the next question; sendMessage passes its highlight text and then
     * clears it.
     */
    private var quoteData: SelectionOperateData? = null

    // 滚动状态跟踪
    private var isUserScrolling = false
    /**
     * Gates non-forced scroll-to-bottom events. It changes only when a user drag settles (true if
     * the list cannot scroll further down) or when a forced event arrives.
     */
    private var isUserScrollToBottom = false
    /**
     * Blocks overlapping loadMore calls; reset in a finally block so a failed load does not lock
     * paging.
     */
    private var isLoadingMore = false
    /**
     * Local copy of the use case's hasMorePages, refreshed before and after each load so
     * loadMoreIfNeeded can bail out cheaply on every scroll.
     */
    private var hasMorePages = true

    // 保存滚动位置和偏移量
    private var saveScrollPosition: Int = 0
    /**
     * Pixel top of the first visible child, replayed as the offset in scrollToPositionWithOffset.
     */
    private var saveScrollOffset: Int = 0

    /**
     * Lazy adapter; setupRecyclerView attaches it and the state collector feeds it full message
     * lists.
     */
    private val adapter by lazy {
        ConversationAdapter()
    }

    /**
     * Hands the base dialog a TelsaRiaData built from true, the gestureRootView id and a list
     * holding only the conversation RecyclerView id.
     */
    override fun getGestureConfig(): TelsaRiaData {
        return TelsaRiaData(
            true,
            R.id.gestureRootView,
            listOf(R.id.conversationRecyclerView)
        )
    }

    /**
     * Scoped to the host activity, so this dialog shares the instance with the reader page.
     */
    private val viewModel: ReaderViewModel by activityViewModels()

    /**
     * Trimmed, so whitespace-only input counts as empty: the send button stays disabled and
     * sendMessage returns early.
     */
    private val inputText: String
        get() = binding.etSendMsg.text.toString().trim()

    /**
     * Null when there is no quote or any link in the selection chain is null;
     * updateQuoteLayoutAndText treats null and "" alike.
     */
    private val quoteValue: String?
        get() = quoteData?.selectionData?.text?.highlight

    override fun getLayoutResId(): Int {
        return R.layout.layout_dialog_ai_conversation
    }

    /**
     * The watcher is created here but only starts reporting in onResume. initRag runs before
     * loadHistory, and observers are attached before the quote bar and history load so their first
     * emissions reach the views.
     */
    override fun onDialogCreated() {
        setSoftInputMode(48)
        // 初始化键盘观察者
        val activity = requireActivity()
        keyboardWatcher = KeyboardWatcher(activity).apply {
            setListener { isOpen, height ->
                onKeyboardHeightChanged(isOpen, height)
            }
        }
        setupContentViews()
        setupObservers()
        // Shows a quote stored through setQuote before the dialog was created.
        updateQuoteLayoutAndText()

        // 初始化 RAG 状态
        initViewModelState()

        loadHistoryConversations()
    }

    /**
     * Tells the base dialog to use full-screen layout; onStart also stretches the window to
     * MATCH_PARENT.
     */
    override fun isFullScreen(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied in onCreate so the style is set before the dialog window exists.
        setStyle(STYLE_NORMAL, CoreR.style.FullScreenDialog)
    }

    /**
     * Back press and outside touch can dismiss; the window sits at the bottom with the
     * bottom-sheet animation.
     */
    override fun configureWindow() {
        setCancelable(true)
        dialog?.window?.let { window ->
            window.setGravity(Gravity.BOTTOM)
            window.setWindowAnimations(CoreR.style.BottomSheetDialogAnimation)
        }
    }

    /**
     * Reads item spacing and binds the layout; setupRecyclerView needs both.
     */
    override fun bindViews(view: View) {
        super.bindViews(view)
        itemSpacing = resources.getDimensionPixelSize(CoreR.dimen.dp_30)


        // 初始化 ViewBinding
        binding = AiConversationBaseBinding.bind(view)
    }

    override fun setupDialogContent() {
    }

    /**
     * Only stores the selection; the quote bar is refreshed by updateQuoteLayoutAndText, which
     * runs in onDialogCreated and after a send, while sendMessage reads quoteValue directly.
     */
    fun setQuote(data: SelectionOperateData) {
        this.quoteData = data
    }

    /**
     * Blurs the activity's decor view behind the dialog at radius 15, clearing each frame with the
     * activity window background.
     */
    private fun applyBlurBackground() {
        // 模糊效果
        val decorView = requireActivity()?.window?.decorView
        val rootView = decorView as ViewGroup
        val windowBackground = rootView.background
        binding.blurView.setupWith(rootView)
            .setBlurRadius(15f)
            .setFrameClearDrawable(windowBackground)
    }

    /**
     * One-time view wiring: blur, dismiss arrow, send enablement, stop and RAG buttons, list setup
     * and the views excluded from keyboard-aware layout.
     */
    private fun setupContentViews() {
        ViewUtils.setBottomInset(binding.inputBarLayout)

        // 设置模糊背景
        applyBlurBackground()

        // Setup down arrow click listener
        binding.draggableDownArrowLayout.setOnClickWithDelay {
            // Goes through the overridden dismiss, so the keyboard is hidden first.
            dismiss()
        }

        // Setup text change listener
        binding.etSendMsg.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // Runs on every edit, including the programmatic setText("") after a send, which
            // disables the button again.
            override fun afterTextChanged(s: Editable?) {
                // Enable/disable send button based on input
                binding.ivSend.isEnabled = inputText.isNotEmpty()
            }
        })

        // Set initial button state
        binding.ivSend.isEnabled = false

        // Setup click listeners
        binding.ivSend.setOnClickWithDelay {
            // The click helper adds a delay, so fast repeated taps do not send twice.
            sendMessage()
        }

        // 停止回答
        binding.ivStop.setOnClickWithDelay {
            // Reports the stop tap to two analytics sinks, then asks the use case to stop the
            // answer in progress.
            Reader.emitAnalytics(ReaderEvent("Reader_Click_StopAIQA"))
            AnalyticsUtil.trackEvent(
                "rdify_ainvest_askAI_aiChatArea_stopAiBtn",
                mapOf(
                    "content" to (lastQuestion ?: "")
                )
            )
            viewModel.aiConversationUseCase.stopAnswering()
        }

        // RAG 按钮点击 - 使用防抖
        binding.ragLayout.setOnClickWithDelay {
            // Reads the last replayed RAG state before triggering. For idle or error, the retry
            // hint message (id -3L, added in handleRagState) is removed and the shimmer stops;
            // updateRagButton restarts it on the next state.
            val ragState = getCurrentRagState()
            if (ragState == RagState.RagIdleState || ragState == RagState.RagErrorState) {
                // 手动触发时，移除"再次点击"提示消息
                viewModel.aiConversationUseCase.removeMessage(-3L)
                binding.shimmerText.stopShimmer()
            }
            viewModel.triggerRag()
        }

        // Set data binding
        binding.viewModel = viewModel.aiConversationUseCase.conversationState.value

        // Attaches the adapter and the scroll listener that drives auto-scroll gating and paging.
        setupRecyclerView()

        // 设置键盘感知布局的排除视图
        binding.keyboardAwareLayout.setExcludeViews(listOf(binding.contentFrame, binding.ragLayout))
    }

    /**
     * Launched in the view lifecycle scope, so the load is cancelled if the view is destroyed;
     * results arrive through conversationState.
     */
    private fun loadHistoryConversations() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewModel.aiConversationUseCase.loadHistory()
        }
    }

    /**
     * Pages in older messages at most one load at a time. It arms pendingScrollToBottom before
     * loading and stores the item-count difference in newItemsCount, so the state collector can
     * shift the saved anchor by that amount.
     */
    private fun loadMoreConversations() {
        // A load is already running; the scroll listener fires often, so repeats are dropped here.
        if (isLoadingMore) return

        // 检查是否还有更多页
        hasMorePages = viewModel.aiConversationUseCase.hasMorePages
        // Re-reads the use case flag because loadMoreIfNeeded may have seen a stale local copy.
        if (!hasMorePages) {
            Logger.i(TAG, "No more pages to load")
            return
        }

        // 加载完成后需恢复滚动位置
        pendingScrollToBottom = true

        // 记录加载更多之前的消息数量
        val previousItemCount = adapter.itemCount

        // Set before launching so scroll callbacks arriving during the suspend see it.
        isLoadingMore = true

        viewLifecycleOwner.lifecycleScope.launch {
            try {
                viewModel.aiConversationUseCase.loadMore()

                // 更新分页状态
                hasMorePages = viewModel.aiConversationUseCase.hasMorePages

                // 计算新增的 item 数量
                val currentItemCount = adapter.itemCount
                // E.g. 20 before and 40 after gives 20, the amount restoreScrollPosition adds to
                // the saved position.
                newItemsCount = currentItemCount - previousItemCount

                Logger.i(
                    TAG,
                    "Load more completed, hasMorePages: $hasMorePages, newItemsCount: $newItemsCount"
                )

            } catch (e: Exception) {
                // Only logs; pendingScrollToBottom stays set, so the next non-empty state emission
                // goes through the save and restore path.
                Logger.e(TAG, "Failed to load more conversations", e)
            } finally {
                // Always cleared, success or failure, so paging can run again.
                isLoadingMore = false
            }
        }
    }

    /**
     * Sets item animations off, a linear layout with a transparent divider, spacing from
     * itemSpacing, then the adapter and the scroll listener.
     */
    private fun setupRecyclerView() {
        // 禁用 ItemAnimator
        binding.conversationRecyclerView.itemAnimator = null
        val res = binding.conversationRecyclerView.context.resources;
        binding
            .conversationRecyclerView
            .linear()
            .divider(res.getColor(CoreR.color.core_color_transparent), 0,1 , true, resources.getDimensionPixelSize(CoreR.dimen.dp_17),0)
            .spacing(itemSpacing)
        binding.conversationRecyclerView.adapter = adapter

        // 添加滚动监听器
        binding.conversationRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Tracks only user drags: SETTLING after a fling is ignored, so the bottom check runs
            // once the list is idle after the gesture.
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    // Programmatic scrolls never enter this state, so auto-scrolls leave
                    // isUserScrolling false.
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // 开始用户主动滚动
                        isUserScrolling = true
                        Logger.i(TAG, "onScrollStateChanged: user start scrolling")
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // An idle state with no drag before it, such as the end of an auto-scroll,
                        // leaves isUserScrollToBottom unchanged.
                        if (isUserScrolling) {
                            // 用户主动滚动结束
                            val canScrollDown = recyclerView.canScrollVertically(1)
                            // canScrollVertically(1) is false only at the bottom edge, so parking
                            // there re-enables auto-scroll and leaving it disables it.
                            isUserScrollToBottom = !canScrollDown

                            isUserScrolling = false

                            Logger.i(
                                TAG,
                                "onScrollStateChanged: user end scrolling, isUserScrollToBottom=${isUserScrollToBottom}"
                            )
                        }
                    }
                }
            }

            // Called for programmatic scrolls too, so restoring or jumping positions near the top
            // can also trigger paging.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)

                // 检查是否需要加载更多
                loadMoreIfNeeded(recyclerView)
            }
        })
    }


    /**
     * Cheap gate called on every scroll. It loads when the first visible adapter position is 0 or
     * 1, i.e. the top two items are in view.
     */
    private fun loadMoreIfNeeded(recyclerView: RecyclerView) {
        if (isLoadingMore || !hasMorePages) return

        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

        Logger.i(TAG, "firstVisibleItemPosition: $firstVisibleItemPosition")
        if (firstVisibleItemPosition <= 1) {
            // 即将到达列表顶部，加载更多历史消息
            loadMoreConversations()
        }
    }

    /**
     * Window setup is done here on each start, when the dialog window exists.
     */
    override fun onStart() {
        super.onStart()
        dialog?.window?.let { win ->
            // 让布局适配系统窗口
            WindowCompat.setDecorFitsSystemWindows(win, true)

            // The window does not resize for the keyboard; onKeyboardHeightChanged moves the input
            // bar and pads the list by hand.
            win.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            // 铺满整个屏幕（含导航栏区）
            win.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )

            // 由窗口绘制系统栏背景
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // Transparent status bar together with the layout flags below lets the content extend
            // under it.
            win.statusBarColor = Color.TRANSPARENT

            win.decorView.systemUiVisibility = (
                    // 布局延伸到状态栏下方
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )

            // 去掉窗口默认的背景遮罩（如果需要完全透明）
            win.attributes.dimAmount = 0f
            // Together with dimAmount 0 this leaves only the blur view as the visible backdrop.
            win.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * Starts keyboard tracking, restores the saved draft with the cursor at its end, focuses the
     * input and opens the keyboard 300 ms later.
     */
    override fun onResume() {
        super.onResume()
        // 启动输入法监听，以便在输入法弹出时调整
        keyboardWatcher?.resume()

        // 恢复输入文本并打开软键盘
        val savedInputText = viewModel.aiConversationUseCase.getDraftInput()
        // An empty draft leaves whatever text the field already holds.
        if (savedInputText.isNotEmpty()) {
            binding.etSendMsg.setText(savedInputText)
            binding.etSendMsg.setSelection(savedInputText.length)
        }

        binding.etSendMsg.requestFocus()

        binding.etSendMsg.postDelayed({
            openKeyboard()
        }, 300)
    }

    /**
     * Pauses keyboard tracking and saves the raw, untrimmed field text so onResume can put it
     * back.
     */
    override fun onPause() {
        super.onPause()
        Logger.i(TAG, "onPause")
        keyboardWatcher?.pause()
        // 保存用户输入的未发送文本
        val currentInputText = binding.etSendMsg.text.toString()
        viewModel.aiConversationUseCase.saveDraftInput(currentInputText)
        Logger.i(TAG, "Saved input text on pause: $currentInputText")
    }

    /**
     * 键盘高度变化时，调整按钮和消息列表的位置
     */
    private fun onKeyboardHeightChanged(isOpen: Boolean, keyboardHeight: Int) {
        // Swaps the input frame border for focused or unfocused, lifts the input bar by the
        // keyboard height, pads the list and empty view by the same amount, and jumps to the
        // bottom when it opens.
        Logger.i(TAG, "onKeyboardHeightChanged: imeVisible=$isOpen, imeHeight=$keyboardHeight")
        // Background swap is skipped when the fragment is detached; the rest still runs.
        context?.let { ctx ->
            if (isOpen) {
                binding.contentFrame.background = ContextCompat.getDrawable(
                    ctx, R.drawable.stroke_ai_conversation_send_layout
                )
            } else {
                binding.contentFrame.background = ContextCompat.getDrawable(
                    ctx, R.drawable.stroke_send_msg_unfocus
                )
            }
        }

        // 调整按钮位置
        binding.inputBarLayout.translationY = -keyboardHeight.toFloat()
        // 调整空视图的底部内边距
        binding.emptyView.setPadding(
            binding.emptyView.paddingLeft,
            binding.emptyView.paddingTop,
            binding.emptyView.paddingRight,
            keyboardHeight
        )

        // 调整消息列表位置
        binding.conversationRecyclerView.setPadding(
            binding.conversationRecyclerView.paddingLeft,
            binding.conversationRecyclerView.paddingTop,
            binding.conversationRecyclerView.paddingRight,
            keyboardHeight
        )

        // 如果键盘打开，滚动到底部
        if (isOpen) {
            // Jumps without animation, regardless of isUserScrollToBottom; e.g. height 900 gives
            // translationY -900f and bottom padding 900 px.
            scrollRecyclerToBottom(false)
        }
    }

    /**
     * Called from the delayed post in onResume, after focus was requested.
     */
    private fun openKeyboard() {
        Logger.i(TAG, "open keyboard")
        KeyboardUtils.showSoftInput(binding.etSendMsg)
    }

    /**
     * Hides the keyboard while the input view is still attached, then dismisses.
     */
    override fun dismiss() {
        Logger.i(TAG, "dismiss")
        
        hideSoftInput()
        super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {

        super.onDismiss(dialog)
    }

    /**
     * Hides the keyboard and stops the icon spin, whose end action would otherwise keep restarting
     * it.
     */
    override fun onDestroyView() {
        Logger.i(TAG, "onDestroyView")
        hideSoftInput()
        stopRotation()
        super.onDestroyView()
    }

    /**
     * Uses the input field as the anchor for hiding the keyboard.
     */
    private fun hideSoftInput() {
        Logger.i(TAG, "hideSoftInput")
        KeyboardUtils.hideSoftInput(binding.etSendMsg)
    }

    /**
     * Sends the trimmed text with the book id, the current RAG state and any quote. It then
     * records lastQuestion, clears the quote bar and the field, and asks the use case to refresh
     * the conversation.
     */
    private fun sendMessage() {
        if (inputText.isEmpty()) {
            Logger.w(TAG, "sendMessage: inputQuestionText is empty")
            return
        }

        Reader.emitAnalytics(ReaderEvent("Reader_Click_SubmitAIQA"))

        // 发送问题
        viewModel.aiConversationUseCase.sendQuestion(
            viewModel.ragUseCase.bookId,
            getCurrentRagState(),
            inputText,
            quoteValue
        )
        lastQuestion = inputText

        quoteData = null
        updateQuoteLayoutAndText()
        // Triggers the text watcher, which disables the send button.
        binding.etSendMsg.setText("")

        // 发送问题后刷新对话
        viewModel.aiConversationUseCase.refreshConversation()
    }

    /**
     * Three collectors run only while RESUMED and are cancelled on pause; each resume collects the
     * flows again.
     */
    private fun setupObservers() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                // 监听对话状态
                viewModel.aiConversationUseCase.conversationState
                    .onEach { state ->
                        Logger.i(TAG, "conversationState change")
                        // Rebinds the layout's data variable to every new state.
                        binding.viewModel = state

                        // Control visibility based on data
                        if (state.isEmpty) {
                            binding.conversationRecyclerView.visibility = View.GONE
                            binding.emptyView.visibility = View.VISIBLE
                        } else {
                            binding.conversationRecyclerView.visibility = View.VISIBLE
                            binding.emptyView.visibility = View.GONE
                            // 处理滚动位置
                            if (pendingScrollToBottom) {
                                // 保存当前位置
                                saveScrollPosition()

                                // The save above must run before the list changes, because it
                                // reads the first visible child of the old layout.
                                adapter.setMessages(state.messages)

                                // 恢复滚动位置（加上新增的 item 数量）
                                restoreScrollPosition()

                                pendingScrollToBottom = false
                            } else {
                                adapter.setMessages(state.messages)
                            }
                        }
                    }
                    .launchIn(this@repeatOnLifecycle)

                // 监听滚动触发
                viewModel.aiConversationUseCase.scrollToBottomEvents
                    .onEach { event ->
                        val shouldScrollBottom = shouldAutoScrollToBottom(event)
                        // Forced events always scroll; others only when the user last settled at
                        // the bottom.
                        if (shouldScrollBottom) {
                            Logger.i(TAG, "scrollToBottomTrigger: scroll to bottom")
                            scrollRecyclerToBottom(event.smooth)
                        } else {
                            Logger.i(TAG, "scrollToBottomTrigger: cancel scroll to bottom")
                        }
                    }
                    .launchIn(this@repeatOnLifecycle)

                // 监听 RAG 状态
                viewModel.readingStateFlow
                    .onEach { state ->
                        handleRagState(state)
                        // Styling runs after handleRagState, which has already pushed the state
                        // into the use case.
                        updateRagButton(state)
                    }
                    .launchIn(this@repeatOnLifecycle)
            }
        }
    }

    /**
     * Smooth or instant, as the event or caller asks, both through the shared helper.
     */
    private fun scrollRecyclerToBottom(smooth: Boolean) {
        Logger.i(TAG, "recycleViewScrollToBottom: smooth =$smooth")
        if (smooth) {
            scrollHelper.scrollToBottomSmooth()
        } else {
            scrollHelper.scrollToBottom()
        }
    }

    /**
     * 判断是否应该自动滚动到底部
     * @param event 滚动事件
     * @return true 如果应该滚动到底部，false 如果应该取消滚动
     */
    private fun shouldAutoScrollToBottom(event: ScrollToBottomEvent): Boolean {
        // 如果明确要求强制滚动，则忽略用户滚动状态
        if (event.forceScroll) {
            // Marks the user as at the bottom, so later non-forced events keep following until the
            // user drags away.
            Logger.i(TAG, "shouldAutoScrollToBottom: forceScroll is true")
            isUserScrollToBottom = true
            return true
        }
        Logger.i(TAG, "shouldAutoScrollToBottom: isUserScrollToBottom=$isUserScrollToBottom")
        return isUserScrollToBottom
    }

    /**
     * 恢复滚动位置（加上新增的 item 数量）
     */
    private fun restoreScrollPosition() {
        // Posted so the jump runs after the list has laid out the new messages. E.g. saved
        // position 0, offset -30 and 20 new items scroll to position 20 at offset -30, keeping the
        // same message in view.
        if (saveScrollPosition != RecyclerView.NO_POSITION) {
            binding.conversationRecyclerView.post {
                val adjustedPosition = saveScrollPosition + newItemsCount
                val layoutManager = binding.conversationRecyclerView.layoutManager as? LinearLayoutManager
                layoutManager?.scrollToPositionWithOffset(adjustedPosition, saveScrollOffset)

                Logger.i(
                    TAG,
                    "Restored scroll position: original=${saveScrollPosition}, adjusted=${adjustedPosition}, offset=${saveScrollOffset}, newItemsCount=${newItemsCount}"
                )
                // Reset inside the post so the count is consumed by the jump that used it.
                newItemsCount = 0
            }
        }
    }

    /**
     * 保存滚动位置
     */
    private fun saveScrollPosition() {
        // Keeps the previous saved values when no child is laid out; NO_POSITION or a missing view
        // skips the update.
        val layoutManager =
            binding.conversationRecyclerView.layoutManager as? LinearLayoutManager ?: return

        // 获取当前第一个可见项的位置
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
            val firstView = layoutManager.findViewByPosition(firstVisibleItemPosition)
            if (firstView != null) {
                saveScrollPosition = firstVisibleItemPosition
                saveScrollOffset = firstView.top
                Logger.i(
                    TAG,
                    "Saved scroll position: position=${saveScrollPosition}, offset=${saveScrollOffset}"
                )
            }
        }
    }

    /**
     * 处理 RAG 状态变化
     */
    private fun handleRagState(state: RagState) {
        // The use case receives every state before this method adds or removes system messages.
        // Activating and error messages use fixed ids -2L and -3L so they can be removed by id
        // later.
        viewModel.aiConversationUseCase.updateRagState(state)

        when (state) {
            is RagState.RagActivatingState -> {
                // 标记正在激活
                if (!ragActivating) {
                    // The flag makes repeated activating emissions add the message once.
                    ragActivating = true
                    // 发送"开启AI深度阅读"系统消息
                    viewModel.aiConversationUseCase.addMessage(
                        ConversationMessage(
                            id = -2L,
                            chapterInfo = ChapterInfo(StringUtils.getString(ResR.string.str_ai_deep_reading_hint)),
                            type = ConversationMessageType.RAG_ACTIVATING,
                            timestamp = System.currentTimeMillis()
                        )
                    )
                }
            }

            is RagState.RagErrorState -> {
                // Clears the flag so a later activation adds its message again, and replaces the
                // activating message with the retry hint.
                ragActivating = false
                // 发送”再次点击“提示消息
                viewModel.aiConversationUseCase.addMessage(
                    ConversationMessage(
                        id = -3L,
                        chapterInfo = ChapterInfo(StringUtils.getString(ResR.string.str_start_ai_deep_read_failed)),
                        type = ConversationMessageType.RAG_ERROR,
                        timestamp = System.currentTimeMillis()
                    )
                )
                // 移除"激活中"系统消息
                viewModel.aiConversationUseCase.removeMessage(-2L)
            }

            is RagState.RagOpenState -> {
                // Removes the activating message and launches the suspend balloon helper in the
                // view lifecycle scope.
                ragActivating = false
                viewModel.aiConversationUseCase.removeMessage(-2L)
                viewLifecycleOwner.lifecycleScope.launch {
                    showRagOpenSuccessBalloon()
                }
            }

            is RagState.RagIdleState -> {
                // Resets the flag without touching any messages.
                ragActivating = false
            }
        }
    }

    /**
     * Returns early when detached. Otherwise it restarts the shimmer, then sets colors, text and
     * icon per state: activating spins the icon and shows progress, open uses the open palette,
     * and any other state uses the default palette.
     */
    private fun updateRagButton(state: RagState) {
        val ctx = context ?: return

        // RAG 按钮状态文案
        binding.shimmerText.startShimmer()
        when (state) {
            is RagState.RagActivatingState -> {
                startRotation()
                binding.ragLayout.setCardBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_bg
                    )
                )
                binding.ragLayout.setStrokeColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_stroke_color
                    )
                )
                binding.shimmerText.text =
                    ctx.getString(ResR.string.str_ai_deep_reading, state.progress)
                binding.shimmerText.setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_text_color
                    )
                )
                binding.closeIcon.setImageResource(R.drawable.ic_deep_read_close)
            }

            is RagState.RagOpenState -> {
                stopRotation()
                binding.ragLayout.setCardBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_open_bg
                    )
                )
                binding.ragLayout.setStrokeColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_open_stroke_color
                    )
                )
                binding.shimmerText.text = ctx.getString(ResR.string.str_deep_read)
                binding.shimmerText.setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_open_text_color
                    )
                )
                binding.closeIcon.setImageResource(R.drawable.ic_deep_read_open)
            }

            else -> {
                stopRotation()
                binding.ragLayout.setCardBackgroundColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_bg
                    )
                )
                binding.ragLayout.setStrokeColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_stroke_color
                    )
                )
                binding.shimmerText.text = ctx.getString(ResR.string.str_deep_read)
                binding.shimmerText.setTextColor(
                    ContextCompat.getColor(
                        ctx,
                        R.color.reader_rag_btn_text_color
                    )
                )
                binding.closeIcon.setImageResource(R.drawable.ic_deep_read_close)
            }
        }
    }

    /**
     * Shown only once per install: the shown flag is checked first and saved right away, before
     * the posted show has run.
     */
    private suspend fun showRagOpenSuccessBalloon() {
        Logger.i(TAG, "showRagOpenSuccessBalloon")
        if (ReaderPreference.getRagOpenSuccessBalloonShown()) return
        val ctx = context ?: return
        // Posted to ragLayout so the balloon anchors after the view is laid out.
        binding.ragLayout.post {
            // 懒加载 Balloon，首次使用时才创建
            val balloon = ragBalloon ?: createRagBalloon(ctx).also { ragBalloon = it }
            balloon.showAlignTop(binding.ragLayout)
        }
        ReaderPreference.saveRagOpenSuccessBalloonShown(true)
    }

    /**
     * Builds a non-focusable balloon with its arrow centered on the anchor, dismissed by click or
     * outside touch and tied to this dialog as lifecycle owner.
     */
    private fun createRagBalloon(ctx: Context): Balloon {
        return Balloon.Builder(ctx)
            .setFocusable(false)
            .setArrowSizeResource(CoreR.dimen.dp_15)
            .setArrowOrientation(ArrowOrientation.TOP)
            .setArrowPositionRules(ArrowPositionRules.ALIGN_ANCHOR)
            .setArrowPosition(0.5f)
            .setCornerRadius(15f)
            .setTextSizeResource(CoreR.dimen.sp_15)
            .setTextColorResource(CoreR.color.core_color_white)
            .setTextResource(ResR.string.str_rag_first_open_success_hint)
            .setBackgroundColorResource(CoreR.color.core_color_black_80)
            .setPaddingResource(CoreR.dimen.dp_14)
            .setMarginRightResource(CoreR.dimen.dp_35)
            .setTextGravity(Gravity.START)
            .setBalloonAnimation(BalloonAnimation.NONE)
            .setDismissWhenClicked(true)
            .setDismissWhenTouchOutside(true)
            .setLifecycleOwner(this)
            .build()
    }

    /**
     * Turns the icon 360 degrees in 800 ms at constant speed and re-calls itself when done, so it
     * spins until stopRotation cancels it.
     */
    private fun startRotation() {
        binding.closeIcon.animate().rotationBy(360f).setDuration(800L)
            .setInterpolator(LinearInterpolator())
            .withEndAction { startRotation() }
            .start()
    }

    /**
     * Cancel stops the loop because the end action does not run on a cancelled animation; the
     * rotation is then reset to 0.
     */
    private fun stopRotation() {
        binding.closeIcon.animate().cancel()
        binding.closeIcon.rotation = 0f
    }

    /**
     * Shows the quote row with the highlight text when there is one, otherwise hides the row.
     */
    private fun updateQuoteLayoutAndText() {
        val quote = quoteValue
        Logger.i(TAG, "updateQuoteLayoutAndText: quoteValue=$quote")
        if (!quote.isNullOrEmpty()) {
            binding.inputLayout.visibility = View.VISIBLE
            binding.tipsText.text = quote
        } else {
            binding.inputLayout.visibility = View.GONE
        }
    }

    /**
     * 初始化 RAG 状态
     */
    private fun initViewModelState() {
        // Asks the view model to set up RAG; its states arrive through readingStateFlow.
        viewModel.initRag()
    }

    /**
     * 获取当前 RAG 状态（读取 replayCache），没有时为空闲状态
     */
    private fun getCurrentRagState(): RagState {
        // Reads the replay cache without collecting; an empty cache, before any state was emitted,
        // reads as idle.
        return viewModel.readingStateFlow.replayCache.firstOrNull() ?: RagState.RagIdleState
    }


    /** The selection the question is about (see [setQuote]). */
    fun setSelectionData(data: SelectionOperateData) = setQuote(data)
}
