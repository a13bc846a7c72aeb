/*
 * Sets the link title view to the emitted link's title, or clears it when either the link or its
 * title is null.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link

/**
 * Collects flow values for link title.
 */
internal class LinkTitleCollector(
    private val fragment: VisualReaderFragment,
) : FlowCollector<Link?> {
    override suspend fun emit(value: Link?) { onLinkChanged(value) }

    /**
 * Handles link changed.
 */
private suspend fun onLinkChanged(link: Link?) { fragment.binding.linkTitleView.text = link?.title.orEmpty() }
}
