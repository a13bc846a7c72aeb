/*
 * Exposes the fragment's navigator-selection clearing as a no-argument function value.
 */
package com.solviria.app.reader.page

internal class ClearNavigatorSelectionAction(
    private val readerFragment: NativeReaderFragment
) : () -> Unit {
    override operator fun invoke() {
        readerFragment.clearNavigatorSelection()
    }
}
