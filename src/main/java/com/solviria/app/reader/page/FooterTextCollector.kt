/*
 * Writes each emitted footer string to its text view, and shows the footer layout only when that
 * string is not blank.
 */
package com.solviria.app.reader.page

import android.view.View
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects flow values for footer text.
 */
internal class FooterTextCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<String> {
    override suspend fun emit(value: String) { onFooterTextChanged(value) }

    /**
 * Handles footer text changed.
 */
private suspend fun onFooterTextChanged(s: String) {
        // GONE rather than INVISIBLE, so a hidden footer takes no layout space.
        fragment.binding.pageFooterLayout.visibility = if (s.isNotBlank()) View.VISIBLE else View.GONE
        fragment.binding.pageFooterTextView.text = s
    }
}
