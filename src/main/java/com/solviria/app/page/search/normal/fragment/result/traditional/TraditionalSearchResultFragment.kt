/*
 * Shows book search results for one keyword and switches between a result list, a loading
 * skeleton, an empty view and an error view. The keyword comes from the arguments bundle that
 * newInstance fills. initViews builds the header and book adapters, joins them in a ConcatAdapter,
 * and then builds the skeleton over that joined adapter. observeViewModel subscribes to the header
 * and UI state and starts the load. applyUiState turns each SearchResultUiState into one set of
 * visibilities, and the empty and retry buttons act only through whichever state is current.
 */
package com.solviria.app.page.search.normal.fragment.result.traditional

import android.view.View
import androidx.core.os.bundleOf
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.ConcatAdapter
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick as clickWithDebounce
import com.solviria.app.core.extensions.dp
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.vip.list.util.divider
import com.vip.list.util.linear
import com.vip.list.util.set
import app.ui.binding.FragmentTraditionalSearchResultBinding
import app.ui.binding.ItemSearchBookListBinding
import app.ui.binding.ViewBookFileSizeLabelBinding
import app.ui.binding.ViewBookFileTypeLabelBinding
import header.SearchResultHeaderAdapter
import logging.Logger
import adapter.BindingAdapter as SearchBooksAdapter
import search.result.SearchBookItemUiState
import search.result.SearchResultHeaderUiState
import search.result.SearchResultUiState
import skeleton.SkeletonFactory
import skeletonscreen.SkeletonScreen

class TraditionalSearchResultFragment : BaseSearchBooksFragment<FragmentTraditionalSearchResultBinding, TraditionalSearchResultViewModel>(R.layout.fragment_traditional_search_result) {

    companion object {
        fun newInstance(keyword: String) = TraditionalSearchResultFragment().apply {
            // The "keyword" key must match the one the keyword property reads back.
            arguments = bundleOf("keyword" to keyword)
        }
    }

    /**
     * If there are no arguments or no key, this is an empty string, so loadPageData always gets a
     * non-null value.
     */
    private val keyword: String by lazy { arguments?.getString("keyword").orEmpty() }
    private lateinit var searchResultHeaderAdapter: SearchResultHeaderAdapter
    /**
     * setupRecyclerView creates this adapter; createHeaderAdapter does not.
     */
    private lateinit var searchBooksListAdapter: SearchBooksAdapter<SearchBookItemUiState>
    /**
     * Header rows come first because the header adapter is listed before the book adapter.
     */
    private lateinit var searchResultAdapter: ConcatAdapter
    private lateinit var skeletonScreen: SkeletonScreen

    override val listBottomMargin: Int
        get() = 60

    /**
     * setupAdapters must run before initSkeletonScreen, because the skeleton builder reads the
     * lateinit header and concat adapters; swapping the two calls throws on uninitialized
     * properties.
     */
    override fun initViews() {
        setupGoToAmazonButton()
        setupRetryButton()
        setupAdapters()
        initSkeletonScreen()
    }

    override fun observeViewModel() {
        // Both observers are registered before loadPageData, so the load's header and list states
        // reach this fragment.
        viewModel.headerStateLive.observe(viewLifecycleOwner, ::updateHeader)
        viewModel.uiStateLive.observe(viewLifecycleOwner, ::applyUiState)
        viewModel.loadPageData(keyword)
    }

    private fun setupAdapters() = binding.searchBookRecyclerView.apply {
        // A null item animator turns off item change animations when new lists are submitted.
        setItemAnimator(null)
        createHeaderAdapter()
        setupRecyclerView()
        // Both adapters must already exist here; the two calls above create them.
        searchResultAdapter = ConcatAdapter(searchResultHeaderAdapter, searchBooksListAdapter)
        setAdapter(searchResultAdapter)
    }

    private fun createHeaderAdapter() {
        searchResultHeaderAdapter = SearchResultHeaderAdapter()
    }

    /**
     * 初始化骨架屏。
     */
    private fun initSkeletonScreen() {
        // The builder gets the same RecyclerView, header adapter and concat adapter that the real
        // list uses, so the placeholder rows take the list's place; 30 shimmering rows of the
        // skeleton layout are drawn.
        skeletonScreen = SkeletonFactory.Builder(binding.searchBookRecyclerView)
            .headerAdapter(searchResultHeaderAdapter)
            .adapter(searchResultAdapter)
            .frozen(true)
            .count(30)
            .color(com.readify.app.cn.R.color.core_color_shimmer_bg2)
            .shimmer(true)
            .duration(1200)
            .angle(10)
            .load(R.layout.item_skeleton_search_book)
            .show()
        // The skeleton is hidden right after it is built, so the placeholder appears only when
        // applyUiState receives Loading.
        skeletonScreen.hide()
    }

    /**
     * 隐藏所有内容视图。
     */
    private fun hideAllContentViews() {
        // Only the Idle state calls this; it hides all three containers and the skeleton.
        Logger.log(logTag, "hideAllContentViews")
        binding.emptyLayout.emptyContainer.visibility = View.GONE
        binding.errorLayout.errorContainer.visibility = View.GONE
        binding.searchBookRecyclerView.visibility = View.GONE
        skeletonScreen.hide()
    }

    private fun setupGoToAmazonButton() = binding.emptyLayout.goToAmazonCardView.clickWithDebounce {
        // Clicks are ignored unless the current state is Empty, and also while the fragment has no
        // context; the action comes from the state itself.
        val empty = viewModel.uiStateLive.value as? SearchResultUiState.Empty
            ?: return@clickWithDebounce
        val ctx = context ?: return@clickWithDebounce
        empty.clickOpenAmazonSearchAction(ctx)
    }

    private fun setupRetryButton() = binding.errorLayout.retryBtn.clickWithDebounce {
        // The retry button does nothing unless the current state is Error.
        val error = viewModel.uiStateLive.value as? SearchResultUiState.Error
            ?: return@clickWithDebounce
        error.clickRetryAction()
    }

    private fun setupRecyclerView() {
        val listContext = binding.searchBookRecyclerView.context
        searchBooksListAdapter = binding.searchBookRecyclerView
            .linear()
            .divider(
                listContext.resources.getColor(com.readify.app.cn.R.color.core_color_transparent),
                size = 1,
                includeEdge = true,
                margin = resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_0),
            )
            .set {
                // Item
                addType(R.layout.item_search_book_list, 53)

                // Binding
                bindData { item ->
                    getBinding<ItemSearchBookListBinding>()?.labelLayout?.let { layout ->
                        // 设置书籍文本标签之间的间距
                        layout.setItemSpacing(context.dp(6))
                        // Rows are recycled, so the previous item's labels are removed before new
                        // ones are added; otherwise labels would pile up on reuse.
                        layout.clearItems()

                        // 文件大小标签
                        item.fileSizeLabel?.let { label ->
                            val fileSizeBinding = DataBindingUtil
                                .inflate<ViewBookFileSizeLabelBinding>(
                                    this@TraditionalSearchResultFragment.layoutInflater,
                                    R.layout.view_book_file_size_label,
                                    layout,
                                    false
                                ).also { it.fileSizeText.setText(label.resolve(context)) }
                            layout.addItem(fileSizeBinding.root)
                        }

                        // 文件类型
                        item.fileTypeLabelList.forEach { label ->
                            val textBinding = DataBindingUtil.inflate<ViewBookFileTypeLabelBinding>(
                                this@TraditionalSearchResultFragment.layoutInflater,
                                R.layout.view_book_file_type_label,
                                layout,
                                false
                            ).also { typeBinding ->
                                typeBinding.fileTypeText.setText(label.resolve(context))
                            }
                            layout.addItem(textBinding.root)
                        }
                    }
                }
            }
    }


    private fun updateHeader(state: SearchResultHeaderUiState) {
        // 头部适配器可能尚未创建
        if (::searchResultHeaderAdapter.isInitialized) {
            searchResultHeaderAdapter.submitState(state)
        }
    }

    private fun applyUiState(state: SearchResultUiState) = binding.let { bind: FragmentTraditionalSearchResultBinding ->
        when (state) {
            SearchResultUiState.Idle -> hideAllContentViews()

            is SearchResultUiState.ShowSearchBookItems -> {
                bind.emptyLayout.emptyContainer.visibility = View.GONE
                bind.errorLayout.errorContainer.visibility = View.GONE
                bind.searchBookRecyclerView.visibility = View.VISIBLE
                // The skeleton is hidden only after the new list is submitted.
                searchBooksListAdapter.submitList(state.list.toMutableList())
                skeletonScreen.hide()
            }

            is SearchResultUiState.Empty -> {
                bind.emptyLayout.emptyContainer.visibility = View.VISIBLE
                bind.errorLayout.errorContainer.visibility = View.GONE
                bind.searchBookRecyclerView.visibility = View.GONE
                skeletonScreen.hide()
            }

            is SearchResultUiState.Loading -> {
                bind.emptyLayout.emptyContainer.visibility = View.GONE
                bind.errorLayout.errorContainer.visibility = View.GONE
                // The list stays visible while loading, because the skeleton is drawn on this
                // RecyclerView.
                bind.searchBookRecyclerView.visibility = View.VISIBLE
                skeletonScreen.show()
            }

            is SearchResultUiState.Error -> {
                bind.emptyLayout.emptyContainer.visibility = View.GONE
                bind.errorLayout.errorContainer.visibility = View.VISIBLE
                bind.searchBookRecyclerView.visibility = View.GONE
                skeletonScreen.hide()
            }
        }
    }
}
