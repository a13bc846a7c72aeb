package com.solviria.app.data.model.dto.response.ai

/** A group of example prompts for the AI book search. */
data class ExamplePromptGroupDTO(val title: String? = null, val prompts: List<String>? = null)
