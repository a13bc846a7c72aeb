/*
 * Feeds the view model's reading-mode button states into the action button, and suspends for as
 * long as that collection runs.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

/**
 * 观察操作按钮状态
 */
internal class ActionButtonObserver(
    private val fragment: VisualReaderFragment,
) {
    suspend fun observeActionButton(scope: CoroutineScope) {
        fragment.viewModel.readingModeButtonState()
            .collect(ReadingModeButtonCollector(fragment))
    }
}
