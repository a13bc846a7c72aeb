package com.solviria.app.reader.page

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import androidx.core.view.isVisible

/** The bar of search-result moves shown over the page: expanded, with the include that holds it, while a search is being walked. */
class ReaderSearchBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    fun expand() {
        isVisible = true
        (parent as View).isVisible = true
    }

    fun collapse() {
        isVisible = false
        (parent as View).isVisible = false
    }
}
