/*
 * Runs text search inside a book as a dialog that shares the reader's activity-scoped view model:
 * each edit passes the trimmed query to searchQuery, and the keyboard's Search, Done or Enter
 * action calls search on the nested search view model. Three LiveData streams drive the views:
 * result locators fill a vertical list, a no-result flag shows a formatted title, and saved
 * history fills a wrapping list that is visible only while the query is empty. Once the result
 * list holds 20 or more rows, new locators reach it only when scrolling comes within three rows of
 * its end, after a 50 ms debounce. Setup wires the views before it registers observers, and it
 * loads history last. The cancel controls dismiss the dialog and then stop and clear the search.
 */
package com.solviria.app.reader.widget.searchcontent

import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.KeyboardUtils
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setViewOnClickListener
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.reader.R
import com.solviria.app.reader.page.ReaderViewModel
import app.reader.databinding.SearchDialogBinding
import telsaria.TelsaRiaData
import kotlinx.coroutines.launch
import logging.Logger

class SearchContentDialog : BaseBindingDialog<SearchDialogBinding>() {
    /**
     * Main-thread handler that runs the debounced load-more task, so adapter updates happen on the
     * UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Activity-scoped, so the dialog reads and drives the same search state as the reader page
     * that opened it.
     */
    val viewModel: ReaderViewModel by activityViewModels()
    /**
     * Milliseconds the load-more step waits; each new qualifying scroll event restarts this wait.
     */
    private val loadMoreDelay = 50L
    /**
     * Pending load-more task, kept so the next qualifying scroll can cancel it before posting a
     * new one.
     */
    private var loadMoreRunnable: Runnable? = null
    /**
     * Tapping a result closes the keyboard and then the dialog.
     */
    val resultAdapter: SearchResultAdapter = SearchResultAdapter { view, item ->
        hideKeyboard()
        dismiss()
    }

    val historyAdapter: SearchHistoryAdapter =
        SearchHistoryAdapter { data, index ->
            requireBinding().searchInput.setText(data)
            requireBinding().searchInput.setSelection(data.length)
            AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_historyItem")
            hideKeyboard()
        }

    companion object {
        private const val TAG = "SearchContentDialog"

        fun newInstance(): SearchContentDialog {
            Logger.d("SearchContentDialog", "initData: newInstance entry!")
            return SearchContentDialog()
        }
    }

    /**
     * Posted 100 ms after each scroll event, so the drag indicator reappears once scrolling
     * pauses.
     */
    private val hideIndicatorRunnable = Runnable {
        requireBinding().dragLayout.setIndicatorVisible(true)
    }

    override fun getGestureConfig(): TelsaRiaData =
        TelsaRiaData(
            true,
            R.id.searchGestureRootView,
            listOf(R.id.searchRecyclerView),
        )

    override fun applyDialogStyle() {
        setStyle(STYLE_NORMAL, com.solviria.app.core.R.style.SearchContentDialog)
    }

    /**
     * Runs 200 ms after setup and opens the keyboard only when the field is still blank; it leaves
     * the keyboard closed if the field already holds text.
     */
    private val showKeyboardRunnable = Runnable {
        Logger.d(TAG, "showKeyboardRunnable:entry!")
        // The dialog may be gone by the time this runs, so a missing binding ends the task.
        if (mBinding == null) return@Runnable
        val text = getQueryText()
        if (text.isEmpty()) {
            showKeyboard()
        } else {
            Logger.d(TAG, "showKeyboardRunnable:has data!")
        }
    }

    override fun onBeforeDismiss() {
        Logger.d(TAG, "onCallbackBeforeDismiss:start!")
        hideKeyboard()
    }

    /**
     * Trims the text and maps null to empty, so "  foo " gives "foo" and input that is all blanks
     * counts as an empty query.
     */
    private fun getQueryText(): String =
        requireBinding().searchInput.text?.toString()?.trim().orEmpty()

    private fun hideKeyboard() = KeyboardUtils.hideSoftInput(requireBinding().searchInput)

    private fun showKeyboard() = KeyboardUtils.showSoftInput(requireBinding().searchInput)

    /**
     * Touching outside the dialog cancels it.
     */
    override fun isCancelableOnTouchOutside(): Boolean = true

    override fun setupAll() {
        // Views and adapters are in place before any observer can push data into them.
        initSearchViews()
        observeSearchData()
    }

    /**
     * Pushes the whole current locator list into the adapter, not just one more page: with 20 rows
     * shown and 50 locators held, all 50 are then shown.
     */
    private fun autoLoadMoreData() {
        Logger.d(TAG, "autoLoadMoreData:call load more data!")
        val curData = viewModel.searchContentViewModel.searchLocators.value?.toMutableList() ?: mutableListOf()
        resultAdapter.setItems(curData)
    }


    /**
     * Stops the search and clears its results, then empties the field, which sends an empty query
     * through afterTextChanged.
     */
    private fun resetSearch() {
        viewModel.searchContentViewModel.stopSearch()
        viewModel.searchContentViewModel.clearSearchResult()
        clearQuery()
    }

    /**
     * Called on every scroll event with the last visible index. With 20 rows in the adapter, 50
     * locators and last visible row 17, 20-17=3, so a load is scheduled; with last visible row 15
     * the gap is 5 and nothing happens.
     */
    private fun loadMoreIfNeeded(lastItem: Int) {
        var curAdapterItemCount = resultAdapter.itemCount
        var dataListTotalSize = viewModel.searchContentViewModel.searchLocators.value?.size ?: 0
        // Nothing to add when the adapter already shows every locator; this also covers an empty
        // or null list.
        if (curAdapterItemCount >= dataListTotalSize) {
            return
        }
        // A negative index means no row is visible.
        if (dataListTotalSize < 1 || lastItem < 0) {
            Logger.d(TAG, "autoLoadMoreData:no data in list! totalsize=$dataListTotalSize lastIndex=$lastItem")
            return
        }
        if (curAdapterItemCount - lastItem <= 3) {
            // Cancels the earlier pending load, so a burst of scroll events leads to one update 50
            // ms after the last event.
            loadMoreRunnable?.let { handler.removeCallbacks(it) }
            loadMoreRunnable =
                Runnable {
                    autoLoadMoreData()
                }
            handler.postDelayed(loadMoreRunnable!!, loadMoreDelay)
        }
    }

    override fun getLayoutId(): Int = R.layout.dialog_search_content

    override fun onPrepareViews() {
    }



    /** Clears the query shown; a dismissed dialog has no view to clear. */
    fun clearQuery() {
        mBinding?.searchInput?.setText("")
    }

    /**
     * History entries run left to right and wrap onto new lines.
     */
    fun createFlexLayoutManager(context: Context): FlexboxLayoutManager {
        val manager = FlexboxLayoutManager(context)
        manager.flexDirection = FlexDirection.ROW
        manager.flexWrap = FlexWrap.WRAP
        manager.justifyContent = JustifyContent.FLEX_START
        return manager
    }

    fun observeSearchData() {
        // lifecycleScope starts on the main dispatcher immediately, so these observers are
        // registered before loadSearchHistory below runs.
        lifecycleScope.launch {
            // Tied to the view lifecycle, so updates stop once the dialog's view is destroyed.
            viewModel.searchContentViewModel.searchLocators.observe(viewLifecycleOwner) {
                onSearchLocatorsChanged(it)
            }

            viewModel.searchContentViewModel.searchNoResult.observe(viewLifecycleOwner) {
                onNoResultChanged(it)
            }

            viewModel.searchContentViewModel.searchHistories.observe(viewLifecycleOwner) {
                onHistoryChanged(it)
            }
        }

        viewModel.searchContentViewModel.loadSearchHistory()
    }

    private fun onSearchLocatorsChanged(searchLocators: List<SearchContentItem>) {
        val curSize = searchLocators.size
        Logger.d(TAG, "searchLocators:change! size=" + curSize + "")
        val text = getQueryText()
        // A blank query clears the list whatever the locators hold.
        if (text.isEmpty()) {
            resultAdapter.setItems(arrayListOf())
        } else {
            // Once a full page is shown, further items arrive by scrolling
            if (resultAdapter.itemCount >= 20) {
                // Past 20 shown rows, only an empty locator list is applied, and it clears the
                // adapter; a list that grows from 20 to 35 waits for loadMoreIfNeeded.
                if (curSize <= 0) {
                    resultAdapter.setItems(searchLocators.toMutableList())
                }
            } else {
                resultAdapter.setItems(searchLocators.toMutableList())
            }
        }
    }

    private fun onNoResultChanged(boolean: Boolean) {
        if (boolean == true) {
            // The message is formatted with the current trimmed query.
            requireBinding().titleText.text = resources.getString(com.solviria.app.resource.R.string.str_search_no_result, getQueryText())
            requireBinding().titleText.visibility = View.VISIBLE
        } else {
            requireBinding().titleText.visibility = View.GONE
        }
    }

    private fun onHistoryChanged(histories: List<String>) {
        val curTotalSize = histories.size
        // With no history, the section is hidden and the adapter keeps its previous entries.
        if (curTotalSize == 0) {
            requireBinding().contentLayout.visibility = View.GONE
        } else {
            // History shows only while the query is empty, which matches the rule in
            // afterTextChanged.
            if (getQueryText().isEmpty()) {
                requireBinding().contentLayout.visibility = View.VISIBLE
            } else {
                requireBinding().contentLayout.visibility = View.GONE
            }
            historyAdapter.setData(histories.toMutableList())
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    fun initSearchViews() {
        var searchDialogBinding = requireBinding()
        // Both cancel controls close the keyboard and the dialog, then reset the search;
        // clearQuery still works after the binding is gone.
        searchDialogBinding.searchCancelSlide.setViewOnClickListener {
            hideKeyboard()
            dismiss()
            resetSearch()
        }
        searchDialogBinding.searchCancel.setViewOnClickListener {
            hideKeyboard()
            dismiss()
            resetSearch()
            AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_cancelBtn")
        }
        searchDialogBinding.searchInput.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int,
                ) {
                    // Not used
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int,
                ) {
                    // Not used
                }

                override fun afterTextChanged(s: Editable?) {
                    // Runs on every edit, including the text set by history taps and by clearing,
                    // and passes even an empty query to searchQuery.
                    val query = getQueryText()
                    Logger.d(TAG, "afterTextChanged: $query")

                    viewModel.searchQuery(query)

                    if (query.isEmpty()) {
                        searchDialogBinding.searchBookClean.visibility = View.GONE
                        // A null history list counts as zero entries.
                        if (viewModel.searchContentViewModel.searchHistories.value?.size ?: 0 > 0) {
                            searchDialogBinding.contentLayout.visibility = View.VISIBLE
                        } else {
                            searchDialogBinding.contentLayout.visibility = View.GONE
                        }
                        // Hides any earlier no-result message when the field is cleared.
                        searchDialogBinding.titleText.visibility = View.GONE
                    } else {
                        searchDialogBinding.searchBookClean.visibility = View.VISIBLE
                        searchDialogBinding.contentLayout.visibility = View.GONE
                    }
                }
            },
        )

        searchDialogBinding.searchInput
            .setOnEditorActionListener(
                object : TextView.OnEditorActionListener {
                    override fun onEditorAction(
                        textView: TextView,
                        actionId: Int,
                        event: KeyEvent?,
                    ): Boolean =
                        when (actionId) {
                            // Search or Done from the soft keyboard, or Enter key-down from a
                            // hardware keyboard, runs the search and consumes the event; any other
                            // action, including Enter key-up, returns false.
                            EditorInfo.IME_ACTION_SEARCH,
                            EditorInfo.IME_ACTION_DONE,
                            -> {
                                viewModel.searchContentViewModel.search(getQueryText())
                                true
                            }

                            else ->
                                when {
                                    event != null &&
                                        event.keyCode == KeyEvent.KEYCODE_ENTER &&
                                        event.action == KeyEvent.ACTION_DOWN -> {
                                        viewModel.searchContentViewModel.search(getQueryText())
                                        true
                                    }

                                    else -> false
                                }
                        }
                },
            )
        // The delay gives the dialog time to show before focusing input. onDismiss cancels it if
        // the dialog closes first; if the view went with the reader (then off its window, where
        // removeCallbacks no longer reaches the post), it does nothing.
        searchDialogBinding.searchInput.postDelayed(showKeyboardRunnable, 200)

        // Touching the list hides the keyboard; returning false lets the list still scroll and
        // deliver clicks.
        searchDialogBinding.resultList.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                hideKeyboard()
            }
            false
        }
        searchDialogBinding.searchBookClean.setViewOnClickListener {
            // Clearing fires afterTextChanged with an empty query, which brings back the history
            // section before the keyboard reopens.
            clearQuery()
            AnalyticsUtil.trackClick("rdify_ainvest_searchInBook_searchArea_clearthecontext")
            showKeyboard()
        }
        searchDialogBinding.resultList.apply {
            adapter = resultAdapter
            layoutManager = LinearLayoutManager(activity)
            addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(
                        recyclerView: RecyclerView,
                        dx: Int,
                        dy: Int,
                    ) {
                        super.onScrolled(recyclerView, dx, dy)
                        // RecyclerView also calls onScrolled after a layout changes the visible
                        // range, with dx and dy at 0, so the load-more check also runs when the
                        // list first fills.
                        val layoutManager = recyclerView.layoutManager as? LinearLayoutManager

                        // 获取最后一个可见的item索引
                        layoutManager?.let {
                            val lastVisibleItem = it.findLastVisibleItemPosition()
                            loadMoreIfNeeded(lastVisibleItem)
                        }
                        // Hides the indicator on each scroll tick and reschedules its return, so
                        // it stays hidden until 100 ms pass without scrolling.
                        requireBinding().dragLayout.setIndicatorVisible(false)
                        requireBinding().dragLayout.removeCallbacks(hideIndicatorRunnable)
                        requireBinding().dragLayout.postDelayed(hideIndicatorRunnable, 100)
                    }
                },
            )
        }

        searchDialogBinding.historyList.apply {
            adapter = historyAdapter
            layoutManager = createFlexLayoutManager(requireActivity())
        }

        searchDialogBinding.searchHistoryClean.setViewOnClickListener {
            // Clears the stored history; if the history stream then emits an empty list, its
            // observer hides the section.
            viewModel.searchContentViewModel.clearSearchHistory()
        }
    }

    /**
     * Sets the same style as applyDialogStyle and logs one page view each time the dialog is
     * created.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, com.solviria.app.core.R.style.SearchContentDialog)
        AnalyticsUtil.trackPageView("rdify_ainvest_searchInBook")
    }

    override fun onDismiss(dialog: DialogInterface) {
        // Cancels the pending keyboard task before the base class handles the dismissal.
        requireBinding().searchInput.removeCallbacks(showKeyboardRunnable)
        super.onDismiss(dialog)
    }
}
