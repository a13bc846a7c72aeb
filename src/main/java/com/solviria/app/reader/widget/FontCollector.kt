/*
 * Forwards each emitted reader font to the settings fragment, applying it on the collecting
 * coroutine.
 */
package com.solviria.app.reader.widget

import com.solviria.app.reader.data.model.ReaderFont
import kotlinx.coroutines.flow.FlowCollector

internal class FontCollector(
    private val fragment: SettingsMainFragment,
) : FlowCollector<ReaderFont> {
    override suspend fun emit(value: ReaderFont) {
        fragment.applyReaderFont(value)
    }
}
