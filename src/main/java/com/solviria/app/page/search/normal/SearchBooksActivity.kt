/*
 * Hosts the book search screen: it reads launch Params from the intent, then watches the view
 * model for dialog, keyboard and page events and turns each into UI changes. Page events swap a
 * fragment in the container among recommendations, traditional results and AI results. Dialog
 * prompt events show a bottom-anchored disclaimer dialog whose choice is reported back through the
 * event, while message events show a plain message dialog. Keyboard events either focus the search
 * field after a short delay or hide the keyboard and clear focus.
 */
package com.solviria.app.page.search.normal

import android.os.Parcelable
import android.text.InputFilter
import android.view.Gravity
import androidx.core.os.bundleOf
import com.blankj.utilcode.util.KeyboardUtils
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.getCheckedTag
import com.solviria.app.core.extensions.setCheckedTag
import com.solviria.app.core.extensions.setOnSafeClick as setDebounceClickListener
import com.solviria.app.core.extensions.setStartDrawable
import com.solviria.app.core.uicommon.dialog.vipdialog.source.DialogUtils
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialog
import com.solviria.app.core.uicommon.edittext.ActionEditText
import com.solviria.app.core.utils.KeyboardActionHelper
import com.solviria.app.page.search.normal.fragment.BaseSearchBooksFragment
import com.solviria.app.page.search.normal.fragment.recommend.SearchRecommendFragment
import com.solviria.app.page.search.normal.fragment.result.ai.AISearchResultFragment
import com.solviria.app.page.search.normal.fragment.result.traditional.TraditionalSearchResultFragment
import app.ui.binding.ActivitySearchBooksBinding
import app.ui.binding.ButtonRowBinding as ViewDisclaimerDialogBinding
import searchpage.SearchNavigationEvent
import searchpage.VipEvent
import searchpage.VipMessageEvent
import searchpage.VipPromptEvent
import fragments.FragmentTransactionHelper
import kotlinx.parcelize.Parcelize
import util.holder.ConsumableHolder
import logging.Logger
import navigation.NavigationRequest

class SearchBooksActivity :
    BaseVMActivity<ActivitySearchBooksBinding, SearchBooksViewModel>(R.layout.activity_search_books) {
    companion object {
        /** The home page's name for [newIntent]. */
        fun createIntent(params: Params): NavigationRequest = newIntent(params)

        /**
         * Stores Params under the "params" key, the same key observeViewModel reads back, so the
         * two must stay in sync.
         */
        fun newIntent(params: Params): NavigationRequest =
            NavigationRequest(
                SearchBooksActivity::class.java,
                bundleOf("params" to params)
            )
    }

    override fun getBindingVariableId(): Int = 54

    /**
     * Without Params the activity finishes and returns before any observer is registered, so no
     * fragment or dialog is ever shown.
     */
    override fun observeViewModel() {
        val params = intent.extras?.getParcelable<Params>("params")
        if (params == null) {
            Logger.w(logTag, "initView: params is null")
            finish()
            return
        }
        observeViewModel(params)
    }

    private fun observeViewModel(params: Params) {
        viewModel.dialogEvents.observe(this) { handleVipEvent(it) }
        viewModel.showSoftInputEventLive.observe(this) { handleSearchFocus(it) }
        // A null page is ignored; each non-null page replaces whatever fragment is in the
        // container.
        viewModel.currentPageLive.observe(this) { if (it != null) showSearchFragment(params, it) }
    }

    /**
     * Always returns true, so the IME search action counts as handled; the search itself is
     * started by the view model.
     */
    private fun onSearchSubmit(query: String): Boolean {
        viewModel.onClickStartSearch()
        return true
    }

    private fun handleVipEvent(holder: ConsumableHolder<VipEvent>) {
        // Only a non-null value from take() is acted on.
        holder.take()?.let { event ->
            when (event) {
                is VipPromptEvent -> DialogUtils.show(this, event.prompt) {
                    // The builder lambda receives the dialog as its receiver, which is passed on
                    // for layout and binding setup.
                    showVipDialog(event, this)
                }.onDismiss { onVipDialogDismissed() }

                is VipMessageEvent -> DialogUtils.showVipMessageDialog(this, event.message)
            }
        }
    }

    private fun showVipDialog(event: VipEvent, dialog: VipDialog) {
        dialog.setLayoutRes(R.layout.view_disclaimer_dialog)
        // Wiring happens in onBind because the binding only exists once the custom layout is
        // inflated.
        dialog.onBind { binding: ViewDisclaimerDialogBinding ->
            bindVipDialog(dialog, event, binding)
        }
        dialog.onViewReady {
            styleBottomSheetDialog(dialog)
        }
    }

    private fun bindVipDialog(
        dialog: VipDialog,
        event: VipEvent,
        binding: ViewDisclaimerDialogBinding
    ) {
        val closeIv = binding.leftIcon
        val confirmBtn = binding.actionButton
        val noMorePromptLayout = binding.buttonLayout

        // 关闭按钮
        closeIv.setDebounceClickListener { onVipDialogCloseClicked(dialog) }

        // 切换“不再提示”
        noMorePromptLayout.setDebounceClickListener { toggleNoMorePrompt(binding) }

        // 确认按钮
        confirmBtn.setDebounceClickListener {
            onVipConfirmClicked(binding, event, dialog)
        }

        // With cancel disabled, back presses and outside taps do nothing, leaving the close icon
        // and confirm button as the only exits.
        dialog.setCancelable(false)
    }

    /**
     * Closing the disclaimer leaves the search screen entirely rather than just hiding the dialog.
     */
    private fun onVipDialogCloseClicked(dialog: VipDialog) {
        dialog.dismiss()
        finish()
    }

    /**
     * The checked state lives in the icon's tag; a missing tag counts as unchecked, so the first
     * tap goes false to true and shows the checked drawable.
     */
    private fun toggleNoMorePrompt(binding: ViewDisclaimerDialogBinding) {
        val noMorePromptIv = binding.rightIcon
        val prev = noMorePromptIv.getCheckedTag() ?: false
        val next = !prev
        noMorePromptIv.setImageResource(if (next) R.drawable.ic_rect_checked else R.drawable.ic_rect_unchecked)
        noMorePromptIv.setCheckedTag(next)
    }

    private fun onVipConfirmClicked(
        binding: ViewDisclaimerDialogBinding,
        event: VipEvent,
        dialog: VipDialog
    ) {
        // Reads the same tag toggleNoMorePrompt writes; if the box was never tapped, false is
        // passed.
        val noMorePromptIv = binding.rightIcon
        val noMorePrompt = noMorePromptIv.getCheckedTag() ?: false
        (event as VipPromptEvent).onConfirmClick(noMorePrompt)
        dialog.dismiss()
    }

    /**
     * Runs from onViewReady because the dialog window may not exist earlier; a null dialog or
     * window skips styling.
     */
    private fun styleBottomSheetDialog(dialog: VipDialog) {
        dialog.dialog?.window?.apply {
            setGravity(Gravity.BOTTOM)
            setWindowAnimations(com.readify.app.cn.R.style.BottomSheetDialogAnimation)
        }
    }

    private fun onVipDialogDismissed() {
        viewModel.updateIsDisclaimerDialogShown(false)
    }

    /**
     * True schedules focusing 500 ms later; false hides the keyboard and clears focus at once.
     */
    private fun handleSearchFocus(holder: ConsumableHolder<Boolean>) {
        holder.take()?.let { show ->
            val binding = binding.searchBar
            val searchEditText = binding.searchEditText
            if (show) {
                searchEditText.postDelayed({ focusAndSelectText(searchEditText) }, 500)
            } else {
                KeyboardUtils.hideSoftInput(searchEditText)
                searchEditText.clearFocus()
            }
        }
    }

    private fun focusAndSelectText(searchEditText: ActionEditText) {
        KeyboardUtils.showSoftInput(searchEditText)
        // Puts the cursor after the last character; null text counts as empty, giving position 0.
        searchEditText.setSelection((searchEditText.text ?: "").length)
    }

    private fun showSearchFragment(params: Params, event: SearchNavigationEvent) {
        // The event type alone picks the fragment: the recommend page gets the launch Params, and
        // both result pages get the event's keyword.
        val destinationFragment: BaseSearchBooksFragment<*, *> = when (event) {
            is SearchNavigationEvent.RecommendEvent -> {
                SearchRecommendFragment.newInstance(params)
            }

            is SearchNavigationEvent.TraditionalSearchResultEvent -> TraditionalSearchResultFragment.newInstance(
                event.keyword
            )

            is SearchNavigationEvent.AISearchResultEvent -> AISearchResultFragment.createWithKeyword(event.keyword)
        }
        // The event's tag becomes the fragment tag.
        FragmentTransactionHelper.replace(
            supportFragmentManager,
            binding.fragmentContainer.id,
            destinationFragment,
            tag = event.tag,
            animations = null
        )
    }

    override fun initView() {
        val titleBar = titleBar
        titleBar.setTitleText(com.readify.app.cn.R.string.str_find_books)
        titleBar.titleTextView.let {
            it.setStartDrawable(
                R.drawable.ic_home_search_bar_icon,
                10
            )
        }

        val view = binding.searchBar.searchBooksCardView
        addTouchableView(view)

        val searchEditText = binding.searchBar.searchEditText
        // Caps the query at 300 characters, both for typing and for pasting.
        searchEditText.filters = arrayOf(InputFilter.LengthFilter(300))

        // The keyboard's search key submits the query.
        KeyboardActionHelper.bindImeAction(searchEditText, KeyboardActionHelper.ImeAction.SEARCH) {
            onSearchSubmit(it)
        }

    }

    /**
     * Parcelable so it can travel in the intent bundle; it is handed unchanged to the recommend
     * fragment.
     */
    @Parcelize
    data class Params(val latestPrompts: List<String>) : Parcelable
}
