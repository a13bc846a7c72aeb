/*
 * Collects the voice plans of one book from the multi-role repository into a
 * MultiRoleSelectionCollector bound to the given view model.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.Reader
import logging.Logger

internal class MultiRoleSelectionObserver(
    private val bookId: String,
    private val viewModel: TtsViewModel,
) {
    suspend operator fun invoke() {
        val repository = Reader.multiRoleRepositoryProvider?.invoke()
        // A missing provider or a null repository only logs a warning and returns.
        if (repository == null) {
            Logger.w("TtsViewModel", "startObservingMultiRoleSelection skipped: repository is null")
            return
        }
        // collect suspends for as long as the plan flow keeps emitting.
        repository.observeVoicePlans(bookId)
            .collect(MultiRoleSelectionCollector(viewModel))
    }
}
