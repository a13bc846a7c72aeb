// Stand-in for the Readium toolkit's Content API (not served): the text of a publication, element
// by element, for read-aloud and search.
package org.readium.r2.shared.publication.services.content

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language

interface Content {
    fun iterator(): Iterator

    /** Every element, from the start. */
    suspend fun elements(): List<Element> = buildList {
        val it = iterator()
        while (it.hasNext()) add(it.next())
    }

    interface Iterator {
        suspend fun hasNext(): Boolean
        fun next(): Element
        suspend fun hasPrevious(): Boolean
        fun previous(): Element

        /** The next element, or null at the end. */
        suspend fun nextOrNull(): Element? = if (hasNext()) next() else null
    }

    interface Element {
        val locator: Locator
        val attributes: List<Attribute<*>>
    }

    interface TextualElement : Element {
        val text: String?
    }

    data class TextElement(
        override val locator: Locator,
        val role: Role,
        val segments: List<Segment>,
        override val attributes: List<Attribute<*>> = emptyList(),
    ) : TextualElement {
        override val text: String get() = segments.joinToString("") { it.text }

        data class Segment(val locator: Locator, val text: String, val attributes: List<Attribute<*>> = emptyList())

        sealed interface Role {
            data class Heading(val level: Int) : Role
            object Body : Role
        }
    }

    data class Attribute<V>(val key: AttributeKey<V>, val value: V)

    @JvmInline
    value class AttributeKey<V>(val key: String) {
        companion object {
            val LANGUAGE = AttributeKey<Language>("language")
        }
    }
}

interface ContentService : Publication.Service {
    /** The content from [start], or from the beginning. */
    fun content(start: Locator?): Content?
}

fun Publication.content(start: Locator? = null): Content? = findService(ContentService::class)?.content(start)
