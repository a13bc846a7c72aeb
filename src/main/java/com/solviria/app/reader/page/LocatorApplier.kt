package com.solviria.app.reader.page

import org.readium.r2.shared.publication.Locator

/** Applies requested locator navigation. */
internal class LocatorApplier(
    private val fragment: VisualReaderFragment,
) : suspend (Locator) -> Unit {
    /** Resets the bookmark pull state and applies the locator. */
    override suspend fun invoke(locator: Locator) {
        // Clears the bookmark pull state first, so applyLocator always runs with it inactive.
        fragment.setBookmarkPullActive(false)
        fragment.applyLocator(locator)
    }
}
