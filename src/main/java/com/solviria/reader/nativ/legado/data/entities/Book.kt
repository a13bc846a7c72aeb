package com.solviria.reader.nativ.legado.data.entities

/** A book opened in the native reader; [bookUrl] is its file, [charset] the TXT encoding once known. */
data class Book(
    var bookUrl: String = "",
    var name: String = "",
    var author: String = "",
    var charset: String? = null,
    var pageAnim: Int? = null,
) {
    fun getPageAnimOrNull(): Int? = pageAnim
}
