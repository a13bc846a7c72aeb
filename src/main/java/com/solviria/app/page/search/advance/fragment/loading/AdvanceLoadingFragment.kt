package com.solviria.app.page.search.advance.fragment.loading

import androidx.fragment.app.Fragment
import com.solviria.app.R

/** Shown while the advanced search looks for the book. */
class AdvanceLoadingFragment : Fragment(R.layout.fragment_advance_loading) {
    companion object {
        fun newInstance(): AdvanceLoadingFragment = AdvanceLoadingFragment()
    }
}
