/*
 * Forwards a collected highlight list unchanged to the view model's submitHighlights.
 */
package com.solviria.app.reader.page

import app.reader.highlight.Highlight

/**
 * Collector for highlights
 */
fun collectHighlights(viewModel: ReaderViewModel, highlights: List<Highlight>) {
    viewModel.submitHighlights(highlights)
}
