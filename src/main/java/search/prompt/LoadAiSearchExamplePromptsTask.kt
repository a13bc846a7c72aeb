/*
 * Logs a debug line, then asks the search books repository to load the example prompts for AI
 * search.
 */
package search.prompt

import com.solviria.app.data.repository.search.ISearchBooksRepository
import logging.Logger

class LoadAiSearchExamplePromptsTask(private val searchBooksRepository: ISearchBooksRepository) {

    fun loadExamplePrompts() {
        Logger.d(TAG, "load")
        searchBooksRepository.loadAiSearchExamplePrompts()
    }
    companion object {
        private const val TAG = "LoadAiSearchExamplePromptsTask"
    }
}
