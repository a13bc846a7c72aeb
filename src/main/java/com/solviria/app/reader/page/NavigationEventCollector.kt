/*
 * Moves the reader to each emitted locator with no auto-navigation check, unlike the chunk
 * collector.
 */
package com.solviria.app.reader.page

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Locator

internal class NavigationEventCollector(private val fragment: VisualReaderFragment) : FlowCollector<Locator> {
    override suspend fun emit(value: Locator) {
        handleNavigationEvent(value)
    }

    private suspend fun handleNavigationEvent(locator: Locator) {
        // Logs only the first 15 highlight characters, or null.
        Log.d("TTS_DEBUG", "navigationEvent received -> navigatorGo, text=${locator.text.highlight?.take(15)}")
        fragment.navigateTo(locator, true, false)
    }
}
