/*
 * Contract for starting and cancelling an AI search.
 */
package com.solviria.app.data.repository.search.handler.search.strategy.ai

import com.solviria.app.data.model.domain.search.ai.AiSearchEvent
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import com.solviria.app.data.repository.search.handler.search.strategy.SearchParam
import com.solviria.app.data.repository.search.handler.search.strategy.SearchStream

/** Search by a question put to the AI. */
interface IAISearchHandler {
    /**
     * In AISearchHandler, onStream is called from an IO thread with state changes and decoded
     * events.
     */
    fun search(param: SearchParam.AiParam, onStream: (SearchStream<out AiSearchEvent>) -> Unit)
    /**
     * Stops the search under this key; it reports nothing more.
     */
    fun cancelSearch(searchKey: SearchKey.AISearchKey)
}
