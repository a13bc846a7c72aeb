package matching

import com.solviria.app.data.model.domain.search.SearchBookInfo

/** How a search's results meet the book asked for. */
sealed class MatchResult {
    data class Matched(val bookInfo: SearchBookInfo) : MatchResult()

    /** Books were found, none of them the one asked for. */
    object NotMatched : MatchResult()

    /** Nothing was found. */
    object NoBooks : MatchResult()
}
