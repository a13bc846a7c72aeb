package com.solviria.app.core.base.di

import com.solviria.app.core.R
import titlebar.TitleBarConfig

/** The colours and title bar look the pages take from the current theme. */
open class ThemeContainer {
    class BarColors(private val colorRes: Int) {
        fun getColorRes(): Int = colorRes
    }

    open fun getStatusColors(): BarColors = BarColors(R.color.core_status_bar)

    open fun getNavigationColors(): BarColors = BarColors(R.color.core_navigation_bar)

    open fun getTitleBarConfig(): TitleBarConfig = TitleBarConfig()
}
