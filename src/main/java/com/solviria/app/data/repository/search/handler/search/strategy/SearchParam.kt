package com.solviria.app.data.repository.search.handler.search.strategy

/** What a search session needs: the key and the web service it queries. */
sealed class SearchParam {
    abstract val searchKey: SearchKey
    abstract val webUrl: String

    /** The service address, without a trailing slash. */
    val queryUrl: String get() = webUrl.trimEnd('/')

    data class TraditionalParam(
        override val searchKey: SearchKey.TraditionalSearchKey,
        override val webUrl: String,
        val totalSourceIdSet: Set<String>,
        val captureCountEachSource: Int,
    ) : SearchParam()

    data class AiParam(
        override val searchKey: SearchKey.AISearchKey,
        override val webUrl: String,
    ) : SearchParam()

    /** [map] holds extra query options (title, author). */
    data class AdvanceParam(
        override val searchKey: SearchKey.AdvanceSearchKey,
        override val webUrl: String,
        val totalSourceIdSet: Set<String>,
        val captureCountEachSource: Int,
        val map: Map<String, String>,
    ) : SearchParam() {
        val options: Map<String, String> get() = map
    }
}
