/*
 * Runs a book search within the shelf. An optional group id comes in through the launch bundle and
 * goes to the view model, and typed text and the keyboard's search action are sent to the view
 * model as well. LiveData from the view model then drives the result list, the history chips, the
 * result count, the empty text, the progress view and the clear button. Both adapters are lateinit
 * and must be built in initView before any list observer delivers data. About 200 ms after setup,
 * the keyboard opens if the search field is still blank.
 */
package com.solviria.app.page.search.shelve

import adapter.BindingAdapter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.dp
import com.solviria.app.core.extensions.setOnSafeClick as setSafeClickListener
import com.solviria.app.core.utils.KeyboardActionHelper
import com.vip.list.util.divider
import com.vip.list.util.linear
import com.vip.list.util.set
import com.vip.list.util.withItemDecoration
import com.vip.list.util.withLayoutManager
import app.ui.binding.ActivitySearchShelveBooksBinding
import app.ui.binding.PlayerItemBinding
import androidx.recyclerview.widget.LinearLayoutManager
import com.solviria.app.reader.widget.SpaceItemDecoration
import logging.Logger
import navigation.NavigationRequest
import paywall.PaywallViewModel
import app.search.recommend.SearchRecommendItem

class SearchShelveBooksActivity :
    BaseVMActivity<ActivitySearchShelveBooksBinding, SearchShelveBooksViewModel>(R.layout.activity_search_shelve_books) {

    companion object {
        private const val EXTRA_GROUP_ID = "group_id"

        /**
         * The group id is put in the bundle only when it is non-null, so a missing key is what
         * tells the activity there is no group.
         */
        fun createIntent(groupId: Int?): NavigationRequest {
            val bundle = Bundle().apply {
                groupId?.let { putInt(EXTRA_GROUP_ID, it) }
            }
            return NavigationRequest(SearchShelveBooksActivity::class.java, bundle)
        }
    }

    private lateinit var searchResultAdapter: BindingAdapter<PaywallViewModel>
    private lateinit var searchHistoryAdapter: BindingAdapter<SearchRecommendItem.RecordUiState>
    /**
     * Posted with a delay from initView. The keyboard opens only when the trimmed text is empty,
     * so it stays closed if text has already been filled in by then, for example by the searchText
     * observer.
     */
    private val showKeyboardRunnable = Runnable {
        Logger.debug(logTag, "showKeyboardRunnable:entry!")
        if (getSearchText().isEmpty()) {
            showKeyboard()
        } else {
            Logger.debug(logTag, "showKeyboardRunnable:has data!")
        }
    }

    /**
     * All four status views start hidden, and the observers in observeViewModel turn them on
     * later.
     */
    override fun initView() {
        titleBar.visibility = View.GONE
        //搜索结果list
        setupResultList()
        //搜索历史list
        setupSearchHistoryList()
        //初始化搜索框、搜索、清空、取消按钮
        setupSearchViews()
        //初始化界面可见性
        binding.searchRecyclerView.visibility = View.GONE
        binding.resultCount.visibility = View.GONE
        binding.emptyText.visibility = View.GONE
        binding.progress.visibility = View.GONE
        //延迟弹出键盘
        binding.searchBooksEt.postDelayed(showKeyboardRunnable, 200L)
    }

    override fun getBindingVariableId(): Int {
        return 61
    }

    override fun observeViewModel() {
        // getInt returns 0 for a missing key, so the containsKey check is what lets a launch
        // without a group pass null instead of group 0.
        val groupId = intent.extras?.takeIf { it.containsKey(EXTRA_GROUP_ID) }?.getInt(EXTRA_GROUP_ID)
        viewModel.loadGroup(groupId)
        // Each emission is submitted as a new mutable copy of the list.
        viewModel.searchResults.observe(this) { list ->
            searchResultAdapter.submitList(list.toMutableList())
        }
        viewModel.searchHistory.observe(this) { list ->
            searchHistoryAdapter.submitList(list.toMutableList())
        }
        viewModel.resultVisible.observe(this) { visible ->
            binding.searchRecyclerView.visibility = if (visible) View.VISIBLE else View.GONE
        }
        viewModel.resultCount.observe(this) { count ->
            binding.resultCount.text = getString(com.readify.app.cn.R.string.str_shelf_result_count, count)
        }
        viewModel.resultCountVisible.observe(this) { visible ->
            binding.resultCount.visibility = if (visible) View.VISIBLE else View.GONE
        }
        viewModel.emptyViewVisible.observe(this) { visible ->
            binding.emptyText.visibility = if (visible) View.VISIBLE else View.GONE
            // The empty message is only filled in while it is visible; hiding it leaves the old
            // text in place.
            if (visible) {
                binding.emptyText.text = getString(com.readify.app.cn.R.string.str_no_results_found)
            }
        }
        viewModel.progressVisible.observe(this) { visible ->
            binding.progress.visibility = if (visible) View.VISIBLE else View.GONE
        }
        // The clear button is shown only for non-empty text, and null counts as empty.
        viewModel.clearVisible.observe(this) { text ->
            binding.searchBookClean.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
        }
        // The text is set only when it differs from the field's text. This avoids moving the
        // cursor and avoids firing the TextWatcher, which would send the same text back through
        // onSearchTextChanged. After a change, the cursor goes to the end of the new text.
        viewModel.searchText.observe(this) { event ->
            event.take()?.let { text ->
                if (binding.searchBooksEt.text?.toString() != text) {
                    binding.searchBooksEt.setText(text)
                    binding.searchBooksEt.setSelection(text.length)
                }
            }
        }
    }

    //初始化搜索结果列表
    private fun setupResultList() {
        val context = binding.searchRecyclerView.context
        // A linear list whose divider is transparent and sized from dp_0, edges included.
        searchResultAdapter = binding.searchRecyclerView.linear()
            .divider(
                color = context.resources.getColor(com.readify.app.cn.R.color.core_color_transparent),
                orientation = 1,
                includeEdge = true,
                size = resources.getDimensionPixelSize(com.readify.app.cn.R.dimen.dp_0),
            )
            .set {
                addType(R.layout.item_shelve_search_result_book_info, 11)
                // Title and subtitle are resolved against the item view's context. If the binding
                // is null, the row is left unchanged.
                bindData { item: PaywallViewModel ->
                    val itemBinding = getBinding<PlayerItemBinding>()
                    itemBinding?.subtitleText?.text = item.subtitle.resolve(this.context)
                    itemBinding?.titleText?.text = item.title.resolve(this.context)
                }
            }
    }

    //初始化搜索历史列表
    private fun setupSearchHistoryList() {
        // History records are laid out in a row by Flexbox, with 8dp of horizontal spacing added
        // by the decoration below.
        val flexLayoutManager = FlexboxLayoutManager(this).apply {
            flexDirection = FlexDirection.ROW
        }
        searchHistoryAdapter = binding.searchHistoryRecyclerView.withLayoutManager(flexLayoutManager)
            .withItemDecoration(
                SpaceItemDecoration(dp(8), LinearLayoutManager.HORIZONTAL, false)
            )
            .set {
                addType(R.layout.item_search_recommend_record, 58)
            }
    }

    /**
     * 初始化搜索栏搜索，清空，取消按钮
     */
    private fun setupSearchViews() {
        binding.searchBooksEt.hint = getString(com.readify.app.cn.R.string.str_shelf_search)
        binding.searchBooksEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Called on every edit with the raw, untrimmed sequence, which may be null; trimming
            // is only done in getSearchText.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.onSearchTextChanged(s)
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Runs the search, closes the keyboard, and returns true so the IME action counts as
        // handled.
        KeyboardActionHelper.bindImeAction(
            target = binding.searchBooksEt,
            action = KeyboardActionHelper.ImeAction.SEARCH,
        ) { _ ->
            viewModel.onSearch()
            hideKeyboard()
            true
        }

        binding.searchBookClean.setSafeClickListener { viewModel.onClean() }
        // The keyboard is hidden before finish so it does not stay up after the screen closes.
        binding.searchCancel.setSafeClickListener {
            hideKeyboard()
            finish()
        }
        binding.searchHistoryClean.setSafeClickListener { viewModel.onHistoryClean() }
    }

    /**
     * 隐藏软键盘
     */
    private fun hideKeyboard() {
        KeyboardUtils.hideSoftInput(binding.searchBooksEt)
    }

    /**
     * 显示软键盘
     */
    private fun showKeyboard() {
        KeyboardUtils.showSoftInput(binding.searchBooksEt)
    }

    /**
     * @return 搜索内容
     */
    private fun getSearchText() = binding.searchBooksEt.text?.trim()?.toString() ?: ""

}
