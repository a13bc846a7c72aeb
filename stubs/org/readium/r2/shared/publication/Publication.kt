// Stand-in for the Readium toolkit's Publication (not served): a manifest, its resources and
// the services built for it.
package org.readium.r2.shared.publication

import kotlin.reflect.KClass
import org.readium.r2.shared.publication.services.PositionsService
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.publication.services.search.SearchService
import org.readium.r2.shared.util.data.Container

typealias ServiceFactory = (Publication.Service.Context) -> Publication.Service?

/** What gives access to a publication's services. */
interface PublicationServicesHolder {
    fun <T : Publication.Service> findService(serviceType: KClass<T>): T?
    fun close() {}
}

class Publication(
    val manifest: Manifest,
    val container: Container = org.readium.r2.shared.util.data.EmptyContainer(),
    servicesBuilder: ServicesBuilder = ServicesBuilder(),
) : PublicationServicesHolder {

    private val services: Map<KClass<*>, Service> =
        servicesBuilder.build(Service.Context(manifest, container, this))

    val metadata: Metadata get() = manifest.metadata
    val readingOrder: List<Link> get() = manifest.readingOrder
    val tableOfContents: List<Link> get() = manifest.tableOfContents

    fun conformsTo(profile: Profile): Boolean = profile in metadata.conformsTo

    /** The locator at the start of [link]'s resource, or null when the publication lacks it. */
    fun locatorFromLink(link: Link): Locator? {
        val href = link.href.removeFragment()
        val resource = readingOrder.firstOrNull { it.href.removeFragment() == href } ?: manifest.resources.firstOrNull { it.href.removeFragment() == href } ?: return null
        return Locator(
            href = link.href,
            mediaType = resource.mediaType ?: link.mediaType ?: org.readium.r2.shared.util.mediatype.MediaType.TEXT,
            title = link.title ?: resource.title,
            locations = Locator.Locations(fragments = listOfNotNull(link.href.toString().substringAfter('#', "").ifEmpty { null }), progression = 0.0),
        )
    }

    /**
     * Only an exact href match in the reading order or the resources is found here, whereas
     * Readium's linkWithHref also searches nested links and retries the href without its fragment
     * and query.
     */
    fun linkWithHref(href: org.readium.r2.shared.util.Url): Link? =
        readingOrder.firstOrNull { it.href == href } ?: manifest.resources.firstOrNull { it.href == href }

    @Suppress("UNCHECKED_CAST")
    override fun <T : Service> findService(serviceType: KClass<T>): T? =
        services[serviceType] as? T ?: services.values.firstOrNull { serviceType.isInstance(it) } as? T

    override fun close() {
        services.values.forEach { runCatching { it.close() } }
        container.close()
    }

    @JvmInline
    value class Profile(val uri: String) {
        companion object {
            val EPUB = Profile("https://readium.org/webpub-manifest/profiles/epub")
            val PDF = Profile("https://readium.org/webpub-manifest/profiles/pdf")
            val TXT = Profile("https://readium.org/webpub-manifest/profiles/txt")
        }
    }

    interface Service {
        class Context(val manifest: Manifest, val container: Container, val services: PublicationServicesHolder)
        fun close() {}
    }

    /** Builds the services of a publication, keyed by their type. */
    class ServicesBuilder(
        content: ServiceFactory? = null,
        positions: ServiceFactory? = null,
        search: ServiceFactory? = null,
    ) {
        private val factories = linkedMapOf<KClass<*>, ServiceFactory>()

        init {
            content?.let { set(ContentService::class, it) }
            positions?.let { set(PositionsService::class, it) }
            search?.let { set(SearchService::class, it) }
        }

        fun <T : Service> set(serviceType: KClass<T>, factory: ServiceFactory) {
            factories[serviceType] = factory
        }

        internal fun build(context: Service.Context): Map<KClass<*>, Service> =
            factories.mapNotNull { (type, factory) -> factory(context)?.let { type to it } }.toMap()
    }

    class Builder(
        val manifest: Manifest,
        val container: Container,
        val servicesBuilder: ServicesBuilder = ServicesBuilder(),
    ) {
        fun build(): Publication = Publication(manifest, container, servicesBuilder)
    }
}
