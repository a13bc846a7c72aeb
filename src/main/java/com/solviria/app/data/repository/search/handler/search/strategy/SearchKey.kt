package com.solviria.app.data.repository.search.handler.search.strategy

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Identifies one search: its kind and what was asked. */
sealed class SearchKey : Parcelable {
    @Parcelize
    data class TraditionalSearchKey(val keyword: String) : SearchKey()

    @Parcelize
    data class AISearchKey(val keyword: String) : SearchKey()

    /** A search for one book by title and author; [aiBookUuid] ties it to an AI result. */
    @Parcelize
    data class AdvanceSearchKey(
        val aiBookUuid: String = "",
        val title: String = "",
        val author: String = "",
    ) : SearchKey()
}
