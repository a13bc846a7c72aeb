// Stand-in for the Readium toolkit's DefaultContentService (not served): walks the reading order
// from a start locator, asking each resource iterator factory in turn.
package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.PublicationServicesHolder
import org.readium.r2.shared.publication.services.content.iterators.ResourceContentIteratorFactory
import org.readium.r2.shared.publication.txt.resourceIndex
import org.readium.r2.shared.util.data.Container

class DefaultContentService(
    private val manifest: Manifest,
    private val container: Container,
    private val services: PublicationServicesHolder,
    private val factories: List<ResourceContentIteratorFactory>,
) : ContentService {

    override fun content(start: Locator?): Content = object : Content {
        override fun iterator(): Content.Iterator = PublicationIterator(start)
    }

    private inner class PublicationIterator(private val start: Locator?) : Content.Iterator {
        private var index: Int = -1
        private var current: Content.Iterator? = null
        private var pending: Content.Element? = null

        private fun startIndex(): Int = start?.locations?.resourceIndex
            ?: start?.let { s -> manifest.readingOrder.indexOfFirst { it.href == s.href } }?.takeIf { it >= 0 }
            ?: 0

        private suspend fun open(i: Int, fromEnd: Boolean): Content.Iterator? {
            val link = manifest.readingOrder.getOrNull(i) ?: return null
            val resource = container[link.href] ?: return null
            val base = Locator(link.href, link.mediaType ?: org.readium.r2.shared.util.mediatype.MediaType.TEXT, link.title)
            val locator = when {
                // In this stub, the resource at the start index always opens at the start locator,
                // even when hasPrevious walks back into it from a later resource, so it resumes at
                // start rather than at its end. Readium's iterator uses the start locator only for
                // the first resource it opens.
                start != null && i == startIndex() -> start
                fromEnd -> base.copyWithLocations(progression = 1.0, otherLocations = mapOf("resourceIndex" to i))
                else -> base.copyWithLocations(progression = 0.0, otherLocations = mapOf("resourceIndex" to i))
            }
            return factories.firstNotNullOfOrNull {
                it.create(manifest, services, i, resource, link.mediaType ?: base.mediaType, locator)
            }
        }

        override suspend fun hasNext(): Boolean {
            if (index < 0) { index = startIndex(); current = open(index, false) }
            while (true) {
                current?.let { if (it.hasNext()) { pending = it.next(); return true } }
                if (index + 1 >= manifest.readingOrder.size) return false
                current = open(++index, false)
            }
        }

        override fun next(): Content.Element =
            pending?.also { pending = null } ?: throw IllegalStateException("next() without hasNext()")

        override suspend fun hasPrevious(): Boolean {
            if (index < 0) { index = startIndex(); current = open(index, false) }
            while (true) {
                current?.let { if (it.hasPrevious()) { pending = it.previous(); return true } }
                if (index <= 0) return false
                current = open(--index, true)
            }
        }

        override fun previous(): Content.Element =
            pending?.also { pending = null } ?: throw IllegalStateException("previous() without hasPrevious()")
    }

    companion object {
        fun createFactory(factories: List<ResourceContentIteratorFactory>): (Publication.Service.Context) -> DefaultContentService =
            { DefaultContentService(it.manifest, it.container, it.services, factories) }
    }
}
