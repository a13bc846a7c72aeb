/*
 * Hosts the Open Library detail fragment in a full-screen container. The fragment is built from
 * the Parcelable "params" extra, the same key that createLaunchRequest writes.
 */
package com.solviria.app.page.book.detail.openlibrary

import androidx.core.os.bundleOf
import app.ui.binding.ActivityBookDetailBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import navigation.NavigationRequest

/** Hosts [BookDetailFragment] for the "params" it is started with. */
class BookDetailActivity : BaseActivity<ActivityBookDetailBinding>(R.layout.activity_book_detail) {

    override fun isTitleBarEnabled(): Boolean = false

    override fun getFragmentContainerId(): Int = R.id.fragmentContainerView

    override fun initView() {
        // After a recreation the fragment manager has already restored the fragment, so adding a
        // new one here would throw away its state.
        if (supportFragmentManager.findFragmentById(getFragmentContainerId()) != null) return
        // With no params the activity finishes. finish() returns Unit, so the elvis also returns
        // from initView.
        val params = intent.extras?.getParcelable<BookDetailFragment.Params>("params") ?: return finish()
        supportFragmentManager.beginTransaction()
            .replace(getFragmentContainerId(), BookDetailFragment.createLaunchRequest(params))
            .commitNow()
    }

    override fun initData() {}

    companion object {
        fun createLaunchRequest(params: BookDetailFragment.Params): NavigationRequest =
            NavigationRequest(BookDetailActivity::class.java, bundleOf("params" to params))
    }
}
