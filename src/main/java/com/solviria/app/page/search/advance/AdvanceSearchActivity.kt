/*
 * Hosts the advance search page and starts its search. A launch request carries a Params object
 * under the "params" key, and observeViewModel reads it back and hands it to the view model, which
 * then drives which fragment fills the container. The page slides in from the bottom when opened
 * and slides out downward when it finishes. It runs immersive, with its title bar hidden.
 */
package com.solviria.app.page.search.advance

import android.os.Parcelable
import android.view.View
import androidx.core.os.bundleOf
import app.ui.binding.ActivityAdvanceSearchBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.utils.ViewUtils
import kotlinx.parcelize.Parcelize
import logging.Logger
import navigation.NavigationRequest

/**
 * Advance search page
 */
class AdvanceSearchActivity : BaseVMActivity<ActivityAdvanceSearchBinding, AdvanceSearchViewModel>(R.layout.activity_advance_search) {
    /**
     * Parcelable so it can travel inside the launch bundle; all three fields are required and
     * non-null.
     */
    @Parcelize
    data class Params(
        val aiSearchBookNativeUUID: String,
        val title: String,
        val author: String,
    ) : Parcelable {
        companion object {
            /** The AI results' names for the book's id, title and author. */
            operator fun invoke(bookId: String, bookTitle: String, bookAuthor: String) = Params(bookId, bookTitle, bookAuthor)
        }
    }

    override fun getBindingVariableId(): Int = 6

    override fun observeViewModel() {
        // The key must match the one written by createLaunchRequest; if the bundle or the params
        // are absent, the page closes instead of starting a search with no book to look for.
        val params = intent.extras?.getParcelable<Params>("params")
        if (params == null) {
            Logger.e(logTag, "initVMData: params is null")
            finish()
            return
        }

        viewModel.initWithParams(params)
    }

    override fun isImmersive(): Boolean {
        return true;
    }

    override fun getFragmentContainerId() = R.id.fragmentContainerView

    /**
     * Plays the slide-down exit after every finish, including the early one taken when params are
     * missing.
     */
    override fun finish() {
        super.finish();
        overridePendingTransition(0, com.readify.app.cn.R.anim.core_slide_out_to_bottom)
    }

    override fun initView() {
        titleBar.visibility = View.GONE;
        ViewUtils.setSystemBarColor(this, getNavigationBarColor())
    }

    companion object Launcher {
        /** The request to open the page for [params]. */
        fun newIntent(params: Params): NavigationRequest = createLaunchRequest(params)

        fun createLaunchRequest(
            params: Params
        ): NavigationRequest {
            return NavigationRequest(
                targetActivity = AdvanceSearchActivity::class.java,
                destinationArgs = bundleOf(
                    "params" to params
                ),
                enterAnim = com.readify.app.cn.R.anim.core_slide_in_from_bottom,
                exitAnim = 0
            )
        }
    }
}
