package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

/** The reader's top bar area (title bar and its tools), slid away with the menu. */
class ReaderTopContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {
    init {
        orientation = VERTICAL
    }
}
