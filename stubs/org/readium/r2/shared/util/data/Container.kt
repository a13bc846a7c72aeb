// Stand-in for the Readium toolkit's Container (not served): resources by URL.
package org.readium.r2.shared.util.data

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.resource.Resource

interface Container {
    val entries: Set<Url>
    operator fun get(url: Url): Resource?
    fun close() {}
}

/** A container holding one resource under [url]. */
class SingleResourceContainer(private val url: Url, private val resource: Resource) : Container {
    override val entries: Set<Url> = setOf(url)
    override fun get(url: Url): Resource? = resource.takeIf { url.removeFragment() == this.url }
    override fun close() = resource.close()
}

/** A container with no resources. */
class EmptyContainer : Container {
    override val entries: Set<Url> = emptySet()
    override fun get(url: Url): Resource? = null
}
