/*
 * Enumerates AI search result item kinds, each with a fixed integer value.
 */
package com.solviria.app.page.search.normal.fragment.result.ai.uistate

/**
 * AI搜索结果的项类型。
 */
enum class AISearchResultType(val value: Int) {
    OVERALL(1),
    BOOK_INFO(2),
    GROUP_HEADER(3),
    SUGGESTION(4),
}
