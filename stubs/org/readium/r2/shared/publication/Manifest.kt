// Stand-in for the Readium toolkit's Manifest and Metadata (not served).
package org.readium.r2.shared.publication

/**
 * Unlike Readium's Manifest, this stub holds no links or subcollections.
 */
data class Manifest(
    val metadata: Metadata,
    val readingOrder: List<Link> = emptyList(),
    val tableOfContents: List<Link> = emptyList(),
    val resources: List<Link> = emptyList(),
)

data class Metadata(
    val identifier: String? = null,
    val conformsTo: Set<Publication.Profile> = emptySet(),
    val localizedTitle: LocalizedString? = null,
    val authors: List<Contributor> = emptyList(),
    val languages: List<String> = emptyList(),
    val otherMetadata: Map<String, Any?> = emptyMap(),
) {
    val title: String? get() = localizedTitle?.string
    val language: org.readium.r2.shared.util.Language? get() = languages.firstOrNull()?.let { org.readium.r2.shared.util.Language(it) }
}
