package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The reader's bottom bar area (menus and the read-aloud bar), slid away with the menu. */
class ReaderBottomContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }
}
