package com.solviria.app.reader.page

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import callback.ReaderCallbacks
import com.solviria.app.core.extensions.collectIn
import com.solviria.app.reader.page.uistate.TimerDialogState
import com.solviria.app.reader.widget.CatalogueDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import logging.Logger
import org.readium.r2.navigator.DecorableNavigator

// Excerpt: the part of this fragment that wires its view model, navigator and
// event streams to the UI. It uses these members declared elsewhere in the class
// or its base class:
// fun onSearchPanelToggle()
// fun handlePullRelease()
// fun onReadingModeChanged(state: ReaderUiState)
// fun onTimerDialogEvent(event: ConsumableHolder<Boolean>)
// val navigatorListener: NavigatorEventListener
// fun refreshContent()
// fun onDidPauseStateChanged()
// suspend fun collectBookmarkState(scope: CoroutineScope)
// fun onProgressionSettled()
// suspend fun collectPageTurnState(scope: CoroutineScope)
// fun onCatalogueDismissed()
// fun onAiDialogDismissed()
// fun showTextStatic(text: CharSequence)
// fun applyLocator(locator: Locator? = <default>)
// val viewModel: ReaderViewModel
// val navigator: Navigator
// val searchUi: SearchUiModule?
abstract class VisualReaderFragment : BaseReaderFragment(), ReaderCallbacks {

    private var isTtsPlaying = false
    private var isBookmarkVisible = false
    private var barsVisible = false
    private var animating = false
    private lateinit var intentLauncher: ActivityResultLauncher<Intent>
    private lateinit var exportLauncher: ActivityResultLauncher<Intent>
    private var loadingJob: Job? = null
    private var catalogueDialog: CatalogueDialog? = null

    companion object {
        // 获取当前分钟耗时所属的区间
        private fun formatDuration(minutes: Long): String {
            // Buckets are closed at the upper end: 5 gives "(1,5]", 6 gives "(5,10]", 61 gives
            // ">60". Zero and negative values also land in "(0,1]".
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
    }

    /**
     * 实现观察者监听，监听阅读器的时机。
     */
    private fun setupObservers() {
        // 1. 监听阅读进度
        lifecycleScope.launch {
            // Scoped to the fragment, not its view, so this keeps collecting across view
            // recreation. drop(1) skips the locator already held when collection starts, so only
            // later moves reach onLocatorReceived.
            navigator.currentLocator
                .drop(1) // 跳过第一次发射的 currentLocator
                .collect { locator ->
                    onLocatorReceived(locator, this)
                }
        }

        // 2. 当可见时执行
        viewLifecycleOwner.lifecycleScope.launch {
            // collectWhenResumed is cancelled on every pause and started again on each resume, so
            // it must tolerate being restarted.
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

        // 监听搜索面板的展开状态
        collectIn(viewModel.searchContentViewModel.isSearchExpanded) { expanded ->
            Logger.log("VisualReaderFragment", "searchState:isSearchExpanded=$expanded")
            // 更新搜索视图的可见性
            when {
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
            // Only decorations in these two groups reach navigatorListener. A navigator that is
            // not a DecorableNavigator gets no listener at all.
            addDecorationListener("underlines", navigatorListener)
            addDecorationListener("note", navigatorListener)
        }

        // These run in order in one coroutine, so each call starts only after the previous suspend
        // call returns.
        viewLifecycleOwner.lifecycleScope.launch {
            collectBookmarkState(viewLifecycleOwner.lifecycleScope)
            collectPageTurnState(viewLifecycleOwner.lifecycleScope)
            onAiDialogDismissed()
            refreshContent()
            onProgressionSettled()
            onCatalogueDismissed()
            onDidPauseStateChanged()
        }

        // Bound to the view lifecycle, so timer events are delivered only while the view exists.
        TimerDialogState.events.observe(viewLifecycleOwner) { event ->
            onTimerDialogEvent(event)
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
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
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            }
        }

        // Only TextMessage is handled here; other event types are ignored.
        viewModel.eventChannel.observe(viewLifecycleOwner) { evt ->
            when (evt) {
                is ReaderViewModel.UiMessage.TextMessage -> showTextStatic(evt.text)
            }
        }

    }

}
