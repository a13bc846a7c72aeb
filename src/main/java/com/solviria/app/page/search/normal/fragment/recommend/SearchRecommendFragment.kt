/*
 * Shows the search screen's idle page as a wrapping flex list of group headers, example prompts
 * and past searches, plus a button for book-source settings. The launch params ride in the
 * arguments and are handed to the view model in observeViewModel. The view model then publishes
 * the rows through searchItems. Each row type maps to its own layout by its view-type value;
 * prompt and record rows are bound by hand, and group rows through their data binding variable.
 */
package com.solviria.app.page.search.normal.fragment.recommend

import adapter.BindingAdapter
import androidx.core.os.bundleOf
import app.search.recommend.SearchRecommendItem
import app.ui.binding.FragmentSearchRecommendBinding
import app.ui.binding.ItemSearchRecommendPromptBinding
import app.ui.binding.ItemSearchRecommendRecordBinding
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.solviria.app.R
import com.solviria.app.core.extensions.setOnSafeClick
import com.solviria.app.page.search.normal.SearchBooksActivity
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.solviria.app.page.search.normal.fragment.recommend.uistate.SearchRecommendType
import com.vip.list.util.set
import com.vip.list.util.withLayoutManager

/** The search page before a search: example prompts to try, past searches, and book sources. */
class SearchRecommendFragment :
    BaseSearchBooksFragment<FragmentSearchRecommendBinding, SearchRecommendViewModel>(R.layout.fragment_search_recommend) {

    companion object {
        private const val ARG_PARAMS = "params"
        private const val GROUP_CONTENT_VARIABLE = 55

        fun newInstance(params: SearchBooksActivity.Params) = SearchRecommendFragment().apply {
            arguments = bundleOf(ARG_PARAMS to params)
        }
    }

    private lateinit var itemsAdapter: BindingAdapter<SearchRecommendItem>

    /**
     * The base class turns this into 60 dp of bottom padding, so the last rows stay clear of the
     * floating search bar.
     */
    override val listBottomMargin: Int
        get() = 60

    override fun initViews() {
        val layoutManager = FlexboxLayoutManager(requireContext()).apply {
            // Rows run left to right and wrap to a new line when full, so short prompts sit side
            // by side.
            flexDirection = FlexDirection.ROW
            flexWrap = FlexWrap.WRAP
        }
        itemsAdapter = binding.recommendRecyclerView.withLayoutManager(layoutManager).set {
            typeLayouts[SearchRecommendType.GROUP.value] = R.layout.item_search_recommend_group
            typeLayouts[SearchRecommendType.PROMPT.value] = R.layout.item_search_recommend_prompt
            typeLayouts[SearchRecommendType.RECORD.value] = R.layout.item_search_recommend_record
            // Group rows get their state through this variable, matched by class name, and need no
            // manual binding below.
            variableIds[SearchRecommendItem.GroupUiState::class.java.name] = GROUP_CONTENT_VARIABLE
            bindData { item -> bindRow(this, item) }
        }
        binding.bookSourceSettingBtn.setOnSafeClick { viewModel.onClickBookSourceSetting() }
    }

    override fun observeViewModel() {
        viewModel.searchItems.observe(viewLifecycleOwner) { itemsAdapter.submitList(it) }
        // Without params in the arguments, no page data is requested.
        arguments?.getParcelable<SearchBooksActivity.Params>(ARG_PARAMS)?.let { viewModel.loadPageData(it) }
    }

    private fun bindRow(holder: BindingAdapter.Holder, item: SearchRecommendItem) {
        when (item) {
            is SearchRecommendItem.GroupUiState -> Unit
            is SearchRecommendItem.PromptUiState -> holder.getBinding<ItemSearchRecommendPromptBinding>()?.let {
                it.promptText.text = item.content.resolve(holder.context)
                it.root.setOnSafeClick { item.invokeClickAction() }
            }
            is SearchRecommendItem.RecordUiState -> holder.getBinding<ItemSearchRecommendRecordBinding>()?.let {
                it.recordText.text = item.content.resolve(holder.context)
                it.root.setOnSafeClick { item.invokeClickAction() }
                // The delete icon has its own listener, so a tap on it runs the record's delete
                // action rather than its click action.
                it.deleteIv.setOnSafeClick { item.invokeDeleteAction() }
            }
        }
    }
}
