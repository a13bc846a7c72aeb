package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** 阅读页底部栏容器，菜单收起时整体向下滑出。 */
class ReaderBottomContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr)
