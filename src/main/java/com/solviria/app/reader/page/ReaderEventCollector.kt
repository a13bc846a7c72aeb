/*
 * Calls the fragment's onCatalogueShown for each emitted holder whose take() returns non-null, and
 * ignores holders whose take() returns null, since the Unit payload itself carries no data.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import util.holder.ConsumableHolder

/**
 * Collects flow values for reader event.
 */
internal class ReaderEventCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<ConsumableHolder<Unit>> {
    override suspend fun emit(value: ConsumableHolder<Unit>) { onStateChanged(value) }

    /**
 * Handles state changed.
 */
private suspend fun onStateChanged(holder: ConsumableHolder<Unit>) {
        if (holder.take() != null) { fragment.onCatalogueShown() }
    }
}
