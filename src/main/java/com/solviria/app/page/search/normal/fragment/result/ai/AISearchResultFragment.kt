/*
 * Shows AI search results: a panel of streamed process text above a flexbox list of result items.
 * Two view-model flows are collected while the view is STARTED. Process events stream text into
 * the panel through a StreamingTextRenderer or replace it outright. UI events add, update or clear
 * list items through a BindingAdapter. The adapter is lateinit and built in setupRecyclerView, so
 * initViews has to run before the list collector in observeViewModel; fade masks on the panel
 * follow its scroll position after every layout and scroll.
 */
package com.solviria.app.page.search.normal.fragment.result.ai

import adapter.BindingAdapter
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.extensions.scrollToBottom
import com.solviria.app.core.uicommon.textview.StreamingTextRenderer
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.vip.list.util.divider
import com.vip.list.util.set
import com.vip.list.util.withLayoutManager
import app.ui.binding.FragmentAiSearchResultBinding
import app.ui.binding.IncludeAiSearchResultSearchProcessBinding as LayoutAiSearchProcessBinding
import com.solviria.app.reader.widget.SpaceItemDecoration
import uievent.UiEvent
import kotlinx.coroutines.launch
import logging.Logger
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.AISearchResultUiState
import com.solviria.app.page.search.normal.fragment.result.ai.uistate.ProcessEvent

class AISearchResultFragment :
    BaseSearchBooksFragment<FragmentAiSearchResultBinding, AISearchResultViewModel>(R.layout.fragment_ai_search_result) {

    companion object {
        /**
         * The bundle key must match the one read by the keyword property; a fragment created
         * without this factory has no arguments, so keyword falls back to an empty string.
         */
        fun createWithKeyword(keyword: String) = AISearchResultFragment().apply {
            arguments = bundleOf(
                "keyword" to keyword
            )
        }
    }

    private lateinit var aiSearchResultAdapter: BindingAdapter<AISearchResultUiState>
    private val keyword: String by lazy {
        arguments?.getString("keyword") ?: ""
    }
    /**
     * Built on first use for each created view because binding and viewLifecycleOwner exist only
     * once the view is created. It is first used inside the STARTED collectors, and streaming is
     * tied to the view's lifecycle scope.
     */
    private var streamingRendererCache: StreamingTextRenderer? = null
    private var streamingRendererTarget: View? = null
    private val streamingRenderer: StreamingTextRenderer
        get() {
            val target = binding.searchProcessLayout.searchProcessDataTv
            val cached = streamingRendererCache
            // Identity check on the TextView: after the view is destroyed and recreated, binding
            // returns a new TextView, so the old renderer, bound to the old view and old lifecycle
            // scope, is replaced rather than reused.
            if (cached != null && streamingRendererTarget === target) return cached
            return StreamingTextRenderer(
                target,
                viewLifecycleOwner.lifecycleScope,
            ).also {
                streamingRendererCache = it
                streamingRendererTarget = target
            }
        }
    /**
     * Created once per fragment instance and reused, so each recreated RecyclerView gets the same
     * decoration object added in setupRecyclerView.
     */
    private val itemDecoration by lazy {
        SpaceItemDecoration(
            resources.getDimensionPixelOffset(com.readify.app.cn.R.dimen.dp_12)
        )
    }

    override val listBottomMargin: Int
        get() = 60

    override fun initViews() {
        setupGradientAndScroll()
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val recyclerView = binding.aiSearchResultRv

        // 关闭动画
        recyclerView.itemAnimator = null

        val layoutManager = FlexboxLayoutManager(requireContext()).apply {
            // ROW direction places items side by side and wraps them onto new lines when the width
            // runs out.
            flexDirection = FlexDirection.ROW
        }

        aiSearchResultAdapter = recyclerView
            .withLayoutManager(layoutManager)
            .divider(
                color = recyclerView.context.resources.getColor(com.readify.app.cn.R.color.core_color_transparent),
                orientation = 1,
                size = recyclerView.resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_0),
                includeEdge = true
            )
            .set { registerMultipleItemTypes() }
        recyclerView.addItemDecoration(itemDecoration)
    }

    /**
     * Each block builds a throwaway instance through its no-arg constructor only to read its
     * viewType() as the layout key. If reflection fails, the exception is printed and that one
     * type stays unregistered while the others still register.
     */
    private fun BindingAdapter<AISearchResultUiState>.registerMultipleItemTypes() {
        try {
            kotlin.run {
                val instance = AISearchResultUiState.Overall::class.java.newInstance()
                typeLayouts[instance.viewType()] = R.layout.item_ai_search_result_overall
                variableIds[instance.javaClass.name] = 43
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            kotlin.run {
                val instance = AISearchResultUiState.Book::class.java.newInstance()
                typeLayouts[instance.viewType()] = R.layout.item_ai_search_result_book_info
                variableIds[instance.javaClass.name] = 11
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            kotlin.run {
                val instance = AISearchResultUiState.Header::class.java.newInstance()
                typeLayouts[instance.viewType()] = R.layout.item_ai_search_result_group_header
                variableIds[instance.javaClass.name] = 28
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            kotlin.run {
                val instance = AISearchResultUiState.Suggestion::class.java.newInstance()
                typeLayouts[instance.viewType()] = R.layout.item_ai_search_result_suggestion
                variableIds[instance.javaClass.name] = 66
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun setupGradientAndScroll() {
        // Shadows the fragment's binding, so every reference below in this method means the
        // included search-process layout.
        val binding = binding.searchProcessLayout

        val startColor = resources.getColor(com.readify.app.cn.R.color.core_color_txt_ai_search_think_start)
        val middleColor = resources.getColor(com.readify.app.cn.R.color.core_color_txt_ai_search_think_mid)
        val endColor = resources.getColor(com.readify.app.cn.R.color.core_color_txt_ai_search_think_end)
        // Apply gradients to both mask views
        val topColors = intArrayOf(startColor, middleColor, endColor)
        // The second mask uses the reversed gradient
        val bottomColors = intArrayOf(endColor, middleColor, startColor)

        binding.startFadeMask.setHorizontalColors(topColors)
        // The two masks get mirrored gradients, e.g. start→mid→end on one and end→mid→start on the
        // other, so both fade toward the text.
        binding.endFadeMask.setHorizontalColors(bottomColors)

        // Setup scroll listener to control mask visibility
        binding.searchProcessDataTv.viewTreeObserver.addOnGlobalLayoutListener {
            updateMaskVisibility(binding)
        }

        binding.searchProcessDataTv.setOnScrollChangeListener { _, _, _, _, _ ->
            updateMaskVisibility(binding)
        }
    }

    private fun updateMaskVisibility(binding: LayoutAiSearchProcessBinding) {
        val layout = binding.searchProcessDataTv.layout
        if (layout != null) {
            val contentHeight = layout.height
            val scrollViewHeight = binding.searchProcessDataTv.height
        }
        // Only the vertical offset decides; e.g. scrollY 0 gives GONE, and scrollY 35 gives
        // VISIBLE for both masks.
        val isAtTop = binding.searchProcessDataTv.scrollY <= 0

        // Show masks only if scrolled down
        val showTopMask = !isAtTop
        val maskVisibility = if (showTopMask) View.VISIBLE else View.GONE

        binding.startFadeMask.visibility = maskVisibility
        binding.endFadeMask.visibility = maskVisibility
    }

    override fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while STARTED; it is cancelled on stop and restarted from
            // scratch on the next start.
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val queryEvents = viewModel.queryEvents
                queryEvents.collect {
                    when (it) {
                        is ProcessEvent.Append -> {
                            val text = it.chunk
                            // Empty chunks are dropped, so the container only becomes visible once
                            // real text arrives.
                            if (text.length > 0) {
                                streamingRenderer.appendText(text)
                                binding.searchProcessLayout.searchProcessContainer.visibility = View.VISIBLE
                            }
                        }
                        is ProcessEvent.Text -> {
                            val text = it.text
                            // Streaming is stopped before the full text is written, so the final
                            // text replaces the streamed content in one step and then scrolls to
                            // its end.
                            streamingRenderer.stop()
                            binding.searchProcessLayout.searchProcessDataTv.text = text
                            binding.searchProcessLayout.searchProcessDataTv.scrollToBottom()
                            // An empty final text hides the whole panel, and a non-empty one shows
                            // it.
                            binding.searchProcessLayout.searchProcessContainer.visibility = if (text.length > 0) View.VISIBLE else View.GONE
                        }
                    }
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                val uiItems = viewModel.currentItems
                // Each restart first resubmits a copy of the view model's current items, so the
                // list matches the current state before incremental events are applied on top of
                // it.
                aiSearchResultAdapter.submitList(uiItems.toMutableList())

                viewModel.uiEvents.collect { event ->
                    when (event) {
                        is UiEvent.Append -> {
                            aiSearchResultAdapter.addItems(event.items.toMutableList())
                            val rv = binding.aiSearchResultRv
                            // Posted so the layout request runs after the adapter has processed
                            // the inserted items.
                            rv.post { requestLayoutSafely(rv) }
                        }
                        is UiEvent.Update -> aiSearchResultAdapter.updateItems(event.items.toMutableList()) { newItem, oldItem -> isSameItem(newItem, oldItem) }
                        is UiEvent.Remove -> {}
                        is UiEvent.Reset -> {
                            Logger.d(logTag, "collect aiSearchResultEvent: RemovedAll")
                            // Clears the list with a fresh empty list instead of removing items
                            // one by one.
                            aiSearchResultAdapter.submitList(mutableListOf())
                        }
                    }
                }
            }
        }
    }

    private fun requestLayoutSafely(rv: RecyclerView) {
        rv.requestLayout()
    }

    /**
     * Determines if two items represent the same logical entity
     */
    private fun isSameItem(updateItem: AISearchResultUiState, itemInList: AISearchResultUiState): Boolean {
        // An Overall matches any Overall, and a Book matches only a Book with the same bookId;
        // e.g. an update for bookId 7 replaces the listed Book 7. Headers and suggestions never
        // match.
        return when (updateItem) {
            is AISearchResultUiState.Overall -> itemInList is AISearchResultUiState.Overall
            is AISearchResultUiState.Book -> itemInList is AISearchResultUiState.Book && itemInList.bookId == updateItem.bookId
            else -> false
        }
    }
}
