package com.solviria.app.reader.usecase

import com.solviria.app.reader.page.EmotionEnhancementCallback
import emotion.EmotionEnhancementState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The expressive read-aloud effect of one book: hidden without a book, offered for novels only,
 * off until the reader switches it on.
 */
class EmotionEnhancementUseCase(
    private val viewModelScope: CoroutineScope,
    private val bookId: String?,
    private val bookStateRepositoryProvider: () -> Any?,
    private val multiRoleRepositoryProvider: () -> Any?,
    private val callback: EmotionEnhancementCallback,
    private val novelFormatter: () -> Any?,
    private val novelJudgeCallback: () -> Boolean,
) {
    private val state = MutableStateFlow<EmotionEnhancementState>(EmotionEnhancementState.Hidden)

    val effectState: StateFlow<EmotionEnhancementState> = state.asStateFlow()

    /** Re-reads whether the book is a novel and sets the entry to match. */
    fun refresh() {
        viewModelScope.launch {
            update(
                when {
                    bookId.isNullOrEmpty() -> EmotionEnhancementState.Hidden
                    !novelJudgeCallback() -> EmotionEnhancementState.Checked(false)
                    else -> EmotionEnhancementState.Available(isEnabled())
                }
            )
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (state.value is EmotionEnhancementState.Available) update(EmotionEnhancementState.Available(enabled))
    }

    private fun isEnabled() = (state.value as? EmotionEnhancementState.Available)?.isEnabled ?: false

    private fun update(value: EmotionEnhancementState) {
        state.value = value
        callback.onStateChanged(value)
    }
}
