package com.solviria.app.reader.widget

/**
 * 白天/夜间模式切换监听器接口
 */
interface DayNightModeListener {
    /**
     * 模式切换回调
     * @param isNightMode true为夜间模式，false为白天模式
     */
    fun onNightModeChanged(isNightMode: Boolean)
}
