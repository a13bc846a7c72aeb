package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** 阅读页顶部栏容器，菜单收起时整体向上滑出。 */
class ReaderTopContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
