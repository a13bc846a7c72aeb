/*
 * Shows or hides the TTS overlay for each emitted value.
 */
package com.solviria.app.reader.page

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

internal class VisibilityCollector(private val fragment: VisualReaderFragment) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        updateVisibility(value)
    }

    private suspend fun updateVisibility(visible: Boolean) {
        // INVISIBLE, unlike GONE, keeps the overlay's layout space reserved.
        fragment.binding.ttsOverlay.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }
}
