/*
 * Wraps the fragment's native font-color apply as a (Boolean, Int) function, passing the auto flag
 * and color through unchanged.
 */
package com.solviria.app.reader.page

internal class ApplyFontColorAction(
    private val readerFragment: NativeReaderFragment
) : (Boolean, Int) -> Unit {
    override operator fun invoke(isAuto: Boolean, colorValue: Int) {
        readerFragment.applyNativeFontColor(
            isAuto = isAuto,
            colorValue = colorValue
        )
    }
}
