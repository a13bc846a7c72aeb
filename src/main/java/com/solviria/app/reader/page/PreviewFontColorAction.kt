/*
 * Exposes the fragment's native font-color preview as a function taking the color value.
 */
package com.solviria.app.reader.page

internal class PreviewFontColorAction(
    private val readerFragment: NativeReaderFragment
) : (Int) -> Unit {
    override operator fun invoke(colorValue: Int) {
        readerFragment.previewNativeFontColor(colorValue)
    }
}
