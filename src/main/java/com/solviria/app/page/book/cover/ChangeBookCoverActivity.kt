package com.solviria.app.page.book.cover

import android.os.Parcelable
import androidx.core.os.bundleOf
import app.ui.binding.ActivityChangeBookCoverBinding
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseActivity
import kotlinx.parcelize.Parcelize
import navigation.NavigationRequest

/** Where a book's cover is changed; opened from the shelf's cover button with the book it is for. */
class ChangeBookCoverActivity :
    BaseActivity<ActivityChangeBookCoverBinding>(R.layout.activity_change_book_cover) {

    /** The book whose cover changes, and what the page shows of it. */
    @Parcelize
    data class Params(
        val bookId: String,
        val title: String,
        val author: String,
        val cover: String,
    ) : Parcelable

    companion object {
        private const val ARG_PARAMS = "params"

        fun createRoute(params: Params): NavigationRequest =
            NavigationRequest(ChangeBookCoverActivity::class.java, bundleOf(ARG_PARAMS to params))
    }

    override fun initView() {
        @Suppress("DEPRECATION")
        val params = intent.getParcelableExtra<Params>(ARG_PARAMS)
        if (params == null) finish()
    }

    override fun initData() {
    }
}
