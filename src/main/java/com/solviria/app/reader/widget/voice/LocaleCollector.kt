/*
 * Passes each emitted locale, null included, straight to the popup window's applyLocale method.
 */
package com.solviria.app.reader.widget.voice

import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class LocaleCollector(
    private val window: VoiceSelectPopupWindow
) : FlowCollector<Locale?> {
    override suspend fun emit(value: Locale?) {
        window.applyLocale(value)
    }
}
