package com.solviria.app.page.search.widget

import android.content.Context
import android.util.AttributeSet
import android.graphics.drawable.GradientDrawable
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

    /** Puts [spacing] pixels between labels and between rows. */
    fun setItemSpacing(spacing: Int) {
        val divider = GradientDrawable().apply { setSize(spacing, spacing) }
        setDividerDrawable(divider)
        setShowDivider(SHOW_DIVIDER_MIDDLE)
    }

    fun addItem(view: View) {
        addView(view)
    }

    fun clearItems() {
        removeAllViews()
    }
}
