package com.solviria.app.data.repository.search.handler.prompt

import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import kotlinx.coroutines.flow.StateFlow

/** The example prompts shown for AI search. */
interface IAiSearchPromptHandler {
    val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>>
    fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean)

    /** Up to [promptsPerGroup] prompts from each of [groupCount] groups, other than [lastResult] where possible. */
    fun getRandomExamplePrompts(groupCount: Int, promptsPerGroup: Int, lastResult: List<ExamplePrompt>?): List<ExamplePrompt>
}
