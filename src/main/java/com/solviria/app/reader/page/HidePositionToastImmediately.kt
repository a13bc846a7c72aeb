/*
 * When invoked, this callback calls handleOnProgressionToastHidden on the held fragment.
 */
package com.solviria.app.reader.page

internal class HidePositionToastImmediately(private val fragment: VisualReaderFragment) : () -> Unit {
    override fun invoke() {
        fragment.handleOnProgressionToastHidden()
    }
}
