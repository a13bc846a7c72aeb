/*
 * Collects the view model's charset events and opens the charset picker with each event's charset.
 */
package com.solviria.app.reader.page

internal suspend fun observeCharsetEvents(
    fragment: NativeReaderFragment
) {
    fragment.viewModel
        .charsetEvents()
        .collect { event ->
            fragment.showCharsetPicker(
                currentCharset = event.charset
            )
        }
}
