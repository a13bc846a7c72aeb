/*
 * Updates the TTS bottom menu's page count when it has changed, then sets the seek bar from the
 * current locator and syncs that locator.
 */
package com.solviria.app.reader.page

private suspend fun VisualReaderFragment.syncSeekBar() {
    val catalogueIndex = loadPageCount()

    if (catalogueIndex != getPageIndex()) {
        setCatalogueIndex(catalogueIndex)
        binding.ttsBottomMenu.setMaxPageSize(catalogueIndex)
    }

    val locator = navigator.currentLocator.value
    val seekBarIndex = pageIndexOf(locator, getPageIndex())
    binding.ttsBottomMenu.setSeekBarProgress(seekBarIndex)
    syncLocator(locator)
}
