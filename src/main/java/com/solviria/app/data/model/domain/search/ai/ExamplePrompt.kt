package com.solviria.app.data.model.domain.search.ai

/** An example question shown for AI search. */
data class ExamplePrompt(val text: String, val groupTitle: String = "")

/** Example prompts under one title. */
data class ExamplePromptGroup(val title: String, val prompts: List<ExamplePrompt>)
