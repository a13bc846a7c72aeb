/*
 * Shelf sort orders, each pairing a stored integer with a title string resource. fromValue turns a
 * stored integer back into its entry, and any unknown value such as 9 yields RECENT_READ.
 */
package com.solviria.app.page.home.uistate

import com.readify.app.cn.R

enum class ShelvesSortType(val value: Int, val titleRes: Int) {
  RECENT_READ(0, R.string.str_shelf_recent_time), // 最近阅读
  RECENT_IMPORT(1, R.string.str_shelf_add_date), // 最近导入
  READ_PROGRESS(2, R.string.str_shelf_progress), // 阅读进度
  BOOK_TITLE(3, R.string.str_shelf_a_to_z), // 书名
  BOOK_TITLE_DESC(4, R.string.str_shelf_z_to_a); // 书名逆序

  companion object {
    private val DEFAULT = RECENT_READ

    val default get() = DEFAULT

    fun fromValue(value: Int): ShelvesSortType {
      return entries.firstOrNull { it.value == value } ?: default
    }
  }
}
