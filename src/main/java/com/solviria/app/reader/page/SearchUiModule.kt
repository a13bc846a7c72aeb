/*
 * Drives the reader's in-page search bar. Its buttons call into `ReaderViewModel` and its
 * `searchContentViewModel`, and four LiveData streams feed the bar's button states and a floating
 * "current/total" count label. Listeners and observers are attached once, lazily, the first time
 * `setExpanded(true)` runs. Each index change shows the label, moves it above the search bar after
 * the next layout pass, and starts a coroutine that hides it after `DELAY_MS`. The search dialog
 * is kept in a field so the pre-progress and stay-here actions can clear its query and drop it.
 */
package com.solviria.app.reader.page

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.reader.databinding.BaseReaderFragmentBinding
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClickListener
import com.solviria.app.reader.R
import com.solviria.app.reader.widget.NightModeListener
import com.solviria.app.reader.widget.searchcontent.SearchContentDialog
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import logging.Logger

class SearchUiModule(
    val fragment: Fragment,
    val binding: BaseReaderFragmentBinding,
    private val viewModel: ReaderViewModel,
    private val isNight: Boolean
) : NightModeListener {
    /**
     * The instance is reused between shows. After `clearQuery` it is set to null, so the next
     * `showSearchContentDialog` builds a new one.
     */
    private var searchContentDialog: SearchContentDialog? = null
    /**
     * Holds the pending auto-hide of the count label. It is replaced on each index change, so only
     * the latest countdown can fire.
     */
    private var hideTotalCountJob: Job? = null

    // Listeners and observers are bound on the first expand of the search bar.
    private val lazyInit by lazy { bindListeners() }


    companion object {
        private const val TAG = "SearchUiModule"
        /**
         * How long, in milliseconds, the count label stays visible after the last index change.
         */
        private const val DELAY_MS = 3000L
    }

    /**
     * Does nothing unless the search bar container is visible. The text is 1-based, so idx 0 with
     * total 5 shows "1/5". Only `isNotifyIndex` makes the label visible and repositions it;
     * otherwise just the text is refreshed.
     */
    private fun updateCountText(idx: Int, total: Int, isNotifyIndex: Boolean) {
        if (binding.uploadStateBinding.root.isVisible) {
            if (isNotifyIndex) {
                binding.searchCountToast.isVisible = true
                updateCountMarginBottom()
            }
            binding.searchCountToast.text = "${idx + 1}/${total}"
        }
    }

    /**
     * Swaps both the text color and the icon between the enabled and disabled resources. It
     * changes only appearance, not the click listener.
     */
    private fun updateNextButton(enable: Boolean) {
        val context = fragment.requireContext()
        val color = ContextCompat.getColor(
            context,
            if (enable) R.color.reader_color_search_menu else R.color.reader_color_search_result_disable
        )
        binding.uploadStateBinding.nextResultText.setTextColor(color)
        binding.uploadStateBinding.nextResultIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                if (enable) R.drawable.ic_search_next else R.drawable.ic_search_next_disable,
                null
            )
        )
    }

    /**
     * Same as `updateNextButton`, using the previous-result views and drawables.
     */
    private fun updatePreviousButton(enable: Boolean) {
        val context = fragment.requireContext()
        val color = ContextCompat.getColor(
            context,
            if (enable) R.color.reader_color_search_menu else R.color.reader_color_search_result_disable
        )
        binding.uploadStateBinding.previousResultText.setTextColor(color)
        binding.uploadStateBinding.previousResultIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                if (enable) R.drawable.ic_search_previous else R.drawable.ic_search_previous_disable,
                null
            )
        )
    }

    /**
     * Waits for the next global layout, because the search bar's height is only valid after
     * layout. The listener removes itself on its first call, so it runs once per request.
     */
    private fun updateCountMarginBottom() {
        binding.uploadStateBinding.searchBar.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                binding.uploadStateBinding.searchBar.viewTreeObserver.removeOnGlobalLayoutListener(
                    this
                )
                // `getDimension` returns pixels, so the margin is the bar height plus that
                // spacing. For example, a 150 px bar plus 36 px gives a bottom margin of 186.
                val margin = binding.uploadStateBinding.searchBar.height.plus(
                    fragment.resources.getDimension(com.solviria.app.core.R.dimen.dp_12)
                )
                Logger.log(TAG, "updateSearchCountMarginBottom:margin=${margin}")
                val params = binding.searchCountToast.layoutParams as ViewGroup.MarginLayoutParams
                params.bottomMargin = margin.toInt()
                // Reassigning the layout params is what makes the view apply the new margin.
                binding.searchCountToast.layoutParams = params
            }
        })
    }

    /**
     * Only dismisses; the reference is kept, so a later show can reuse the same instance.
     */
    private fun dismissSearchContentDialog() {
        Logger.log(TAG, "dismissSearchContentDialog")
        searchContentDialog?.dismiss()
    }

    /**
     * Reading `lazyInit` runs `bindListeners` on the first call; later calls do nothing.
     */
    private fun ensureInitialized() {
        lazyInit
    }

    private fun scheduleHideTotalCount() {
        // Cancelling first means repeated navigation restarts the full countdown instead of
        // stacking timers.
        hideTotalCountJob?.cancel()
        hideTotalCountJob = fragment.lifecycleScope.launch {
            delay(DELAY_MS)
            // `isInvisible` keeps the label's layout space, unlike gone.
            binding.searchCountToast.isInvisible = true
        }
    }

    /**
     * Observers use `viewLifecycleOwner`, so they stop when the fragment's view is destroyed.
     */
    private fun bindListeners() {
        binding.uploadStateBinding.searchPreProgress.setOnSafeClickListener(onClick = ::onPreProgressClick)
        binding.uploadStateBinding.searchContinue.setOnSafeClickListener(onClick = ::onContinueClick)
        binding.uploadStateBinding.searchPreResult.setOnSafeClickListener(onClick = ::onPreResultClick)
        binding.uploadStateBinding.searchNextResult.setOnSafeClickListener(onClick = ::onNextResultClick)
        binding.uploadStateBinding.searchStayHere.setOnSafeClickListener(onClick = ::onStayHereClick)
        binding.searchCountToast.setOnSafeClickListener(onClick = ::onCountToastClick)

        // LiveData delivers its current value on observe, so the label can appear right at the
        // first expand if an index already exists.
        viewModel.searchContentViewModel.currentIndex.observe(fragment.viewLifecycleOwner) {
            onCurrentIndexChanged(it)
        }
        viewModel.searchContentViewModel.resultsLiveData.observe(fragment.viewLifecycleOwner) {
            onResultsChanged(it)
        }
        viewModel.searchContentViewModel.previousEnabled.observe(fragment.viewLifecycleOwner) {
            onPreviousEnabledChanged(it)
        }
        viewModel.searchContentViewModel.nextEnabled.observe(fragment.viewLifecycleOwner) {
            onNextEnabledChanged(it)
        }
        // Applies the initial colors, then refreshes the previous/next states from the current
        // LiveData values.
        onNightModeChanged(isNight)
    }

    private fun onNextEnabledChanged(enabled: Boolean) {
        updateNextButton(enable = enabled)
    }

    private fun onPreviousEnabledChanged(enabled: Boolean) {
        updatePreviousButton(enable = enabled)
    }

    /**
     * Cancels the running search and discards the dialog, so the next open starts with a fresh
     * instance.
     */
    private fun onPreProgressClick(view: View) {
        viewModel.searchContentViewModel.cancelSearch()
        searchContentDialog?.clearQuery()
        searchContentDialog = null
    }

    private fun onContinueClick(view: View) {
        // The continue button and the count label log the same event and open the same dialog.
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_searchBar_continueBtn")
        showSearchContentDialog()
    }

    private fun onPreResultClick(view: View) {
        viewModel.searchContentViewModel.previousResult()
    }

    private fun onNextResultClick(view: View) {
        viewModel.searchContentViewModel.nextResult()
    }

    private fun onStayHereClick(view: View) {
        viewModel.stayOnCurrentPage()
        searchContentDialog?.clearQuery()
        searchContentDialog = null
    }

    private fun onCountToastClick(view: View) {
        AnalyticsUtil.trackEvent("rdify_ainvest_reader_searchBar_continueBtn")
        showSearchContentDialog()
    }

    /**
     * Total comes from the view model's current results, not from the emitted value. The label is
     * shown and its hide timer restarted.
     */
    private fun onCurrentIndexChanged(idx: Int) {
        updateCountText(
            idx = idx,
            total = viewModel.searchContentViewModel.results.size,
            isNotifyIndex = true
        )
        scheduleHideTotalCount()
    }

    /**
     * The emitted list is not read; both the count and the index come from the view model, with
     * the index defaulting to 0 while unset. Visibility is left unchanged.
     */
    private fun onResultsChanged(list: List<*>) {
        updateCountText(
            idx = viewModel.searchContentViewModel.currentIndex.value ?: 0,
            total = viewModel.searchContentViewModel.results.size,
            isNotifyIndex = false
        )
    }

    fun setExpanded(isExpand: Boolean) {
        if (isExpand) {
            // Must run before expanding so button clicks and LiveData updates are wired when the
            // bar first appears.
            ensureInitialized()
            binding.uploadStateBinding.searchBar.expand()
            binding.dividerTop.isGone = true
            binding.dividerBottom.isGone = true
        } else {
            // Cancelling avoids a pending hide running after collapse; the label is hidden
            // directly a few lines below.
            hideTotalCountJob?.cancel()
            binding.uploadStateBinding.searchBar.collapse()
            binding.dividerTop.isVisible = true
            binding.dividerBottom.isVisible = true
            binding.searchCountToast.isInvisible = true
        }
    }

    /**
     * Any showing instance is dismissed first. `showNow` then commits synchronously under
     * `childFragmentManager`, using either the kept instance or a new one.
     */
    fun showSearchContentDialog() {
        Logger.log(TAG, "showSearchContentDialog")
        dismissSearchContentDialog()
        if (searchContentDialog == null) {
            searchContentDialog = SearchContentDialog.newInstance()
        }
        searchContentDialog?.showNow(fragment.childFragmentManager, "searchDialog")
    }

    /**
     * The `isNight` argument is only logged. Colors and drawables are re-resolved from the
     * fragment's current context, so the active resource configuration decides day or night
     * values.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        Logger.log(TAG, "onDayNightModeChange:isNight=${isNight}")
        val context = fragment.requireContext()
        binding.uploadStateBinding.dialogBackground.setBackgroundColor(
            ContextCompat.getColor(
                context,
                R.color.reader_color_dialog_bg
            )
        )
        val iconText = ContextCompat.getColor(context, R.color.reader_color_search_menu)
        binding.uploadStateBinding.backText.setTextColor(iconText)
        binding.uploadStateBinding.backIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_search_back,
                null
            )
        )
        binding.uploadStateBinding.continueText.setTextColor(iconText)
        binding.uploadStateBinding.continueIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_search_continue,
                null
            )
        )
        binding.uploadStateBinding.previousResultText.setTextColor(iconText)
        binding.uploadStateBinding.previousResultIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_search_previous,
                null
            )
        )

        binding.uploadStateBinding.nextResultText.setTextColor(iconText)
        binding.uploadStateBinding.nextResultIcon.setImageDrawable(
            ResourcesCompat.getDrawable(
                context.resources,
                R.drawable.ic_search_next,
                null
            )
        )

        binding.uploadStateBinding.stayText.setTextColor(iconText)
        binding.uploadStateBinding.stayIcon.setImageDrawable(
            ResourcesCompat.getDrawable(context.resources, R.drawable.ic_search_stay, null)
        )
        // This must follow the resets above, which set enabled-looking icons and colors. It
        // restores disabled styling, and treats a null LiveData value as disabled.
        updatePreviousButton(viewModel.searchContentViewModel.previousEnabled.value == true)
        updateNextButton(viewModel.searchContentViewModel.nextEnabled.value == true)

        // The count label's background and text color are re-resolved too, so it follows the same
        // day/night resources.
        binding.searchCountToast.background =
            ResourcesCompat.getDrawable(context.resources, R.drawable.bg_progression_toast, null)
        binding.searchCountToast.setTextColor(
            ResourcesCompat.getColor(
                context.resources,
                R.color.reader_color_toast_progression,
                null
            )
        )
    }
}
