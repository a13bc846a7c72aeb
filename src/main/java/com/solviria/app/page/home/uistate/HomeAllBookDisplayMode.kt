package com.solviria.app.page.home.uistate

/** How the "all books" shelf lays out its books; [value] is what the config stores. */
enum class HomeAllBookDisplayMode(val value: Int) {
  GRID(0), // 网格
  LIST(1); // 列表

  companion object {
    private val DEFAULT = GRID

    val default get() = DEFAULT

    /** A stored value matching no entry falls back to [default]. */
    fun fromValue(value: Int): HomeAllBookDisplayMode {
      return entries.firstOrNull { it.value == value } ?: default
    }
  }
}
