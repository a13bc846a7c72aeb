package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

internal class FooterTextCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<String> {
    /**
     * Every emitted string, empty included, reaches the fragment on the collecting coroutine.
     */
    override suspend fun emit(value: String) {
        fragment.onFooterTextChanged(value)
    }
}
