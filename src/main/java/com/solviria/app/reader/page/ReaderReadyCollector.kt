/*
 * Sends each reader-ready emission to a footer text collector, and suspends until that flow
 * completes.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.CoroutineScope

internal class ReaderReadyCollector(
    private val fragment: VisualReaderFragment,
) {
    suspend fun collectReaderReady(scope: CoroutineScope) {
        fragment.viewModel.onReaderReady
            .collect(FooterTextCollector(fragment))
    }
}
