/*
 * A no-argument callback that calls the fragment's handleOnProgressionToastHidden.
 */
package com.solviria.app.reader.page

internal class HidePositionToast(private val fragment: VisualReaderFragment) : () -> Unit {
    override fun invoke() {
        fragment.handleOnProgressionToastHidden()
    }
}
