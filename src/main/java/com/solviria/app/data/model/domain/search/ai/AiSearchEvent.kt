package com.solviria.app.data.model.domain.search.ai

/** One event of an AI search stream. */
sealed class AiSearchEvent {
    /** The question is a plain keyword: the app runs a traditional search instead. */
    data class KeywordQuery(val keyword: String) : AiSearchEvent()

    /** A piece of the model's running commentary. */
    data class AiQueryProcess(val chunk: String) : AiSearchEvent()

    /** A piece of the overall answer. */
    data class AiQueryOverall(val text: String) : AiSearchEvent()

    data class AiQueryResult(val results: List<AiQueryResultData>) : AiSearchEvent()

    data class AiQueryExtra(val data: AiQueryExtraData?) : AiSearchEvent()

    data class InvalidQuery(val message: String?) : AiSearchEvent()

    data class Error(val message: String?) : AiSearchEvent()

    data object End : AiSearchEvent()

    data class Unknown(val raw: String?) : AiSearchEvent()
}

/** A book the AI search found. */
data class AiQueryResultData(val bookId: String, val title: String, val author: String)

/** Follow-up searches the AI suggests. */
data class AiQueryExtraData(val suggestions: List<String>?)
