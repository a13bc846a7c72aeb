package com.solviria.app.data.model.pref

/** The book source choice as kept in preferences. */
data class BookSourceInfoPref(
    val bookSourceList: List<BookSourcePref> = emptyList(),
    val captureCountEachSource: Int = 0,
) {
    data class BookSourcePref(val id: String, val name: String, val enable: Boolean)
}
