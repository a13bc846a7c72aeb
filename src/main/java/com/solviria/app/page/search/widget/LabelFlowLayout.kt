package com.solviria.app.page.search.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout

/** The labels of a found book (file size, file type), laid out in wrapping rows. */
class LabelFlowLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FlexboxLayout(context, attrs) {

    init {
        flexWrap = FlexWrap.WRAP
    }

    fun addItem(view: View) {
        addView(view)
    }
}
