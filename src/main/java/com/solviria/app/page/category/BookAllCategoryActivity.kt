/*
 * Lists book categories in one RecyclerView and the books of the chosen category in another, with
 * pull to refresh and load more on the book list. The launch request may carry a BookCategoryInfo.
 * observeViewModel hands it to the view model as the selected category before the book list flow
 * is set up and categories are loaded. LiveData from the view model then drives both adapters,
 * their scroll positions and the refresh layout's header, footer and no-more-data states. Taps on
 * category rows are routed through each item's onItemClick.
 */
package com.solviria.app.page.category

import android.os.Bundle
import com.blankj.utilcode.util.ColorUtils
import com.solviria.app.R
import com.readify.app.cn.R as CoreR
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.data.model.domain.book.BookCategoryInfo
import com.solviria.app.widget.ReadLoadingFooter
import com.solviria.app.widget.ReadLoadingHeader
import com.vip.list.util.divider
import com.vip.list.util.linear
import com.vip.list.util.set
import app.uistate.HomeRecommendBookUiState
import app.ui.binding.ActivityBookAllCategoryBinding
import app.ui.binding.ItemBookCategoryBinding
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import logging.Logger
import navigation.NavigationRequest
import qh.RecyclerViewUtils
import adapter.BindingAdapter

class BookAllCategoryActivity :
    BaseVMActivity<ActivityBookAllCategoryBinding, BookAllCategoryViewModel>(R.layout.activity_book_all_category) {

    private lateinit var categoryListAdapter: BindingAdapter<BookCategoryInfoUiState>

    private lateinit var allBooksListAdapter: BindingAdapter<HomeRecommendBookUiState>


    // 数据绑定变量 id
    override fun getBindingVariableId(): Int {
        return 8
    }


    override fun initView() {
        titleBar.setTitleText(CoreR.string.str_home_classics)
        setupCategoryRecyclerView()
        setupBookRecyclerView()
        setupRefresh()
    }

    override fun observeViewModel() {
        // The extra is absent when createLaunchRequest gets a null category, so selectedCategory
        // becomes null. It is assigned before initBookListDataFlow, before any observer is
        // attached and before categories are loaded.
        val categoryInfo =
            (intent.getSerializableExtra(ARG_CATEGORY_INFO) as? BookCategoryInfo)
        viewModel.selectedCategory = categoryInfo
        viewModel.initBookListDataFlow()
        observeViewModel2()
        viewModel.loadCategories()
    }

    private fun observeViewModel2() {

        viewModel.categoryItems.observe(this) { categories ->
            Logger.i(
                logTag,
                "setupObserver:observerd! size=${categories.toList().size}"
            )
            // An empty emission keeps the list already shown. The scroll below still runs and then
            // targets position 0.
            if (categories.toList().isNotEmpty()) {
                categoryListAdapter.submitList(categories.toList())
            }
            scrollToSelectedCategory(categories)
        }

        viewModel.bookList.observe(this) { books ->
            Logger.i(logTag, "setupObserver:currentBookListUiState! size=${books?.size}, ")
            // A null list is shown as empty, and toList hands the adapter a new list instance on
            // each emission. finishLoadMore ends the footer's loading state after every emission.
            allBooksListAdapter.submitList(books.orEmpty().toList())
            binding.refreshLayout.finishLoadMore()
        }
        viewModel.categorySelected.observe(this) { selected ->
            if (selected) binding.bookRecyclerView.scrollToPosition(0)
        }
        // The emitted value is ignored. Header and footer are finished only while a pull to
        // refresh is in progress.
        viewModel.refreshing.observe(this) {
            if (binding.refreshLayout.isRefreshing) {
                binding.refreshLayout.finishRefresh()
                binding.refreshLayout.finishLoadMore()

            }
        }
        viewModel.hasMore.observe(this) {
            Logger.i(logTag, "setupObserver:hasMoreDataState=${it}")
            // hasMore false becomes setNoMoreData(true), and hasMore true clears that state again.
            binding.refreshLayout.setNoMoreData(!it)
        }
    }


    private fun setupBookRecyclerView() {
        // Item animations are turned off, so resubmitted lists update rows without animating.
        binding.bookRecyclerView.itemAnimator = null
        allBooksListAdapter = binding.bookRecyclerView.linear(1).divider(
            ColorUtils.getColor(CoreR.color.core_color_transparent),
            orientation = 1,
            includeEdge = true,
            size = resources.getDimensionPixelSize(CoreR.dimen.dp_0),
        ).set {
            val name = HomeRecommendBookUiState::class.java.name
            // Registration failures are printed and swallowed, which leaves the book adapter
            // without this layout or binding variable instead of crashing the screen.
            try {
                typeLayouts[600] = R.layout.item_category_book_info
                variableIds[name] = 10
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupCategoryRecyclerView() {
        binding.categoryRecyclerView.itemAnimator = null
        // Categories are separated by a transparent 12dp divider that also covers the edges. The
        // book list's divider has zero size.
        categoryListAdapter = binding.categoryRecyclerView.linear(0)
            .divider(
                ColorUtils.getColor(CoreR.color.core_color_transparent),
                orientation = 0,
                includeEdge = true,
                size = resources.getDimensionPixelSize(CoreR.dimen.dp_12),
            )
            .set {
                addType(R.layout.item_book_category, 8)
            }

        // Rows without an ItemBookCategoryBinding are skipped. The selected flag drives the text
        // view's selected state, and a tap goes to the item's own onItemClick.
        categoryListAdapter.bindData { category ->
            val binding = getBinding<ItemBookCategoryBinding>()
            if (binding != null) {
                binding.categoryName.isSelected = category.selected
                binding.categoryName.text = category.data.genreName
                binding.categoryName.setOnClickListener {
                    category.onItemClick()
                }
            }
        }


    }


    private fun setupRefresh() {
        val refreshHeader = ReadLoadingHeader(this)
        binding.refreshLayout.setRefreshHeader(refreshHeader)

        binding.refreshLayout.setOnRefreshLoadMoreListener(object : OnRefreshLoadMoreListener {
            // onLoadMore requests the next page, and onRefresh reloads the book list from the network.
            override fun onLoadMore(refreshLayout: RefreshLayout) {
                viewModel.requestMore()
            }

            override fun onRefresh(refreshLayout: RefreshLayout) {
                Logger.d("HomeFragment", "onRefresh:start!!!")
                viewModel.requestBookListFromNet()
            }
        })
        val refreshFooter = ReadLoadingFooter(this)
        binding.refreshLayout.setRefreshFooter(refreshFooter)
        binding.refreshLayout.setEnableRefresh(true)
        binding.refreshLayout.setEnableLoadMore(true)
    }

    private fun scrollToSelectedCategory(categories: List<BookCategoryInfoUiState>) {
        // indexOfFirst gives -1 when nothing is selected, which falls back to 0. For example,
        // selected flags false, false, true scroll to index 2.
        val selectedItem = categories.indexOfFirst { it.selected }.takeIf { it != -1 } ?: 0
        RecyclerViewUtils.scrollToPosition(binding.categoryRecyclerView, selectedItem)
    }

    companion object {
        private const val ARG_CATEGORY_INFO = "category_info"

        /** The home page's name for [createLaunchRequest]. */
        fun createRoute(categoryInfo: BookCategoryInfo?): NavigationRequest = createLaunchRequest(categoryInfo)

        fun createLaunchRequest(
            categoryInfo: BookCategoryInfo?,
        ): NavigationRequest = NavigationRequest(
            targetActivity = BookAllCategoryActivity::class.java,
            destinationArgs = categoryInfo?.let {
                Bundle().apply {
                    putSerializable(ARG_CATEGORY_INFO, it)
                }
            },
        )

    }




}
