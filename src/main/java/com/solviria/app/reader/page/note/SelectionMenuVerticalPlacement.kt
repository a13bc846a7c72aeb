package com.solviria.app.reader.page.note

/**
 * 取词菜单在选区上方或下方的放置结果。
 *
 * @param popupY 弹窗的 y 坐标
 * @param showArrowUp 是否显示朝上的箭头
 */
data class SelectionMenuVerticalPlacement(val popupY: Int, val showArrowUp: Boolean)
