/*
 * Holds the AI search's example prompt groups in one StateFlow, filled first from JSON saved in
 * preferences and then, when needed, from the server. Loading runs in the injected application
 * scope, so the caller returns at once. Both sources store the server's raw DTO list and map it to
 * groups the same way. The random picker works on whatever the flow holds at the moment it is
 * called.
 */
package com.solviria.app.data.repository.search.handler.prompt

import android.content.Context
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.remote.search.SearchBookApiSource
import com.solviria.app.data.model.domain.search.ai.ExamplePrompt
import com.solviria.app.data.model.domain.search.ai.ExamplePromptGroup
import com.solviria.app.data.model.dto.response.ai.ExamplePromptGroupDTO
import com.squareup.moshi.Types
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import provider.SearchPreferenceProvider

/** The AI search's example prompts: kept on the device, refreshed from the server when asked. */
class AiSearchPromptHandler(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val preferenceProvider: SearchPreferenceProvider,
    private val searchBookApiSource: SearchBookApiSource,
) : IAiSearchPromptHandler {
    /**
     * The same adapter parses and writes the saved JSON, so preferences keep the server's DTO list
     * as it came.
     */
    private val adapter = MoshiProvider.moshi().adapter<List<ExamplePromptGroupDTO>>(
        Types.newParameterizedType(List::class.java, ExamplePromptGroupDTO::class.java)
    )

    /**
     * Empty until a load succeeds, so the random picker returns an empty list before then.
     */
    private val _examplePromptGroupListFlow = MutableStateFlow<List<ExamplePromptGroup>>(emptyList())
    override val examplePromptGroupListFlow: StateFlow<List<ExamplePromptGroup>> = _examplePromptGroupListFlow.asStateFlow()

    override fun loadAiSearchExamplePrompts(checkAndRefreshFromServer: Boolean) {
        applicationScope.launch {
            val preference = preferenceProvider.get()
            // Absent or unreadable JSON leaves the flow as it was.
            runCatching { adapter.fromJson(preference.getExamplePromptsJson()) }.getOrNull()
                ?.let { _examplePromptGroupListFlow.value = it.toGroups() }
            // The server is asked when a check is requested or when nothing was saved.
            if (!checkAndRefreshFromServer && _examplePromptGroupListFlow.value.isNotEmpty()) return@launch
            val result = searchBookApiSource.getAiSearchTips()
            // A failed request keeps the saved prompts on screen.
            if (result is Result.Success) {
                preference.saveExamplePromptsJson(adapter.toJson(result.data))
                _examplePromptGroupListFlow.value = result.data.toGroups()
            }
        }
    }

    override fun getRandomExamplePrompts(
        groupCount: Int,
        promptsPerGroup: Int,
        lastResult: List<ExamplePrompt>?,
    ): List<ExamplePrompt> {
        // A null lastResult excludes nothing.
        val last = lastResult.orEmpty().toSet()
        // With 5 groups, groupCount 2 and promptsPerGroup 3, two random groups give up to 3
        // prompts each. A group holding only 2 prompts gives 2, so the list can be shorter than 6.
        return _examplePromptGroupListFlow.value.shuffled().take(groupCount).flatMap { group ->
            // Prompts shown last time go to the back, so they return only when a group runs short.
            val (fresh, shown) = group.prompts.shuffled().partition { it !in last }
            (fresh + shown).take(promptsPerGroup)
        }
    }

    /**
     * A null title becomes empty and a null prompt list an empty group; each prompt carries its
     * group's title.
     */
    private fun List<ExamplePromptGroupDTO>.toGroups(): List<ExamplePromptGroup> = map { dto ->
        val title = dto.title.orEmpty()
        ExamplePromptGroup(title, dto.prompts.orEmpty().map { ExamplePrompt(it, title) })
    }
}
