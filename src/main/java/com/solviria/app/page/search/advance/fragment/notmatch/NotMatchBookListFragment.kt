package com.solviria.app.page.search.advance.fragment.notmatch

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.solviria.app.R

/** Shown when the advanced search found no book matching the title and author; its button closes the page. */
class NotMatchBookListFragment : Fragment(R.layout.fragment_not_match_book_list) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(com.readify.app.cn.R.id.notMatchCloseBtn).setOnClickListener { activity?.finish() }
    }

    companion object {
        fun newInstance(): NotMatchBookListFragment = NotMatchBookListFragment()
    }
}
