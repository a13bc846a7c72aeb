package com.solviria.app.page.search.normal.fragment.recommend.uistate

/** View types of the search recommend list. */
enum class SearchRecommendType(val value: Int) {
    GROUP(0),
    PROMPT(1),
    RECORD(2)
}
