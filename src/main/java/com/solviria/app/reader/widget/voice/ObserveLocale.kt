/*
 * Feeds availableLocales into applyLocale; skips collecting when ttsViewModel or the flow is null.
 */
package com.solviria.app.reader.widget.voice

private suspend fun observeLocale(window: VoiceSelectPopupWindow) {
    window.ttsViewModel?.availableLocales?.collect(LocaleCollector(window))
}
