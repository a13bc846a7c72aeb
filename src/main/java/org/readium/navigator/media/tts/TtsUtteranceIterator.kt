/*
 * Gives utterances in either direction over the publication's content iterator. Each textual
 * element is tokenized into a list held with an index into it; next and previous move within that
 * list and pull another element only once it runs out, passing over elements that give no
 * utterances. seek and initPublicationIterator rebuild the content iterator from startLocator and
 * clear the list, so the walk starts afresh there.
 */
package org.readium.navigator.media.tts

import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.content
import org.readium.r2.shared.util.Language
import tokenizer.Tokenizer

/**
 * Walks the publication's text element by element and splits each element into utterances with
 * the tokenizer of its language.
 */
open class TtsUtteranceIterator(
    private val publication: Publication,
    private val tokenizerFactory: (Language?) -> Tokenizer<String, IntRange>,
    private val initialLocator: Locator?,
) {

    /** The part of a content element an utterance covers. */
    data class ContentSlice(val element: Content.Element, val range: IntRange) {
        /**
         * Built only from the element's locator and the slice's first char offset, so two slices
         * of one element differ and reading the same slice again gives the same id.
         */
        val id: String
            get() = element.locator.let {
                "${it.href}|${it.locations.progression}|${it.locations.otherLocations["resourcePosition"]}|${range.first}"
            }
    }

    data class TokenizedUtterance(
        val text: String,
        val language: Language?,
        val locator: Locator,
        val contentSlice: ContentSlice?,
        val flush: Boolean,
        val id: String? = null,
        val resourceIndex: Int? = null,
    ) {
        /** An utterance another iterator made under its own [id], in reading order item [resourceIndex]. */
        constructor(
            id: String,
            text: String,
            resourceIndex: Int,
            locator: Locator,
            locations: Locator.Locations,
            textContext: Locator.Text,
            language: Language?,
        ) : this(text, language, locator.copy(locations = locations, text = textContext), null, false, id, resourceIndex)
    }

    private var content: Content.Iterator? = null
    /**
     * Only seek changes it; every rebuild of the content iterator starts here.
     */
    private var startLocator: Locator? = initialLocator
    private var utterances: List<TokenizedUtterance> = emptyList()
    /**
     * Index in utterances of the one last returned, -1 before the first; next advances it first
     * and previous steps it back first.
     */
    private var index = -1
    // The content iterator is a cursor: turning round returns the element just read first, after
    // the elements without text [passed] since it.
    private var lastForward: Boolean? = null
    private var passed = 0

    open suspend fun initPublicationIterator() {
        content = publication.content(startLocator)?.iterator()
        utterances = emptyList()
        index = -1
        lastForward = null
        passed = 0
    }

    open suspend fun open() {
        initPublicationIterator()
    }

    open suspend fun hasContent(): Boolean {
        if (content == null) initPublicationIterator()
        // Asks a fresh iterator from the start locator, so the walk's position is not moved.
        return publication.content(startLocator)?.iterator()?.hasNext() == true
    }

    open suspend fun seek(locator: Locator) {
        startLocator = locator
        initPublicationIterator()
    }

    /** Moves to the start of the reading order item [index]. */
    open suspend fun seekToResource(index: Int) {
        // An index outside the reading order leaves the position unchanged.
        val link = publication.readingOrder.getOrNull(index) ?: return
        seek(
            Locator(link.href, link.mediaType ?: org.readium.r2.shared.util.mediatype.MediaType.TEXT, link.title)
                .copyWithLocations(progression = 0.0, otherLocations = mapOf("resourceIndex" to index))
        )
    }

    open suspend fun next(): TokenizedUtterance? {
        if (content == null) initPublicationIterator()
        // Example: with three utterances and index 1, next returns utterances[2]; the call after
        // that pulls elements until one tokenizes to something, counting the empty ones in passed.
        if (index + 1 < utterances.size) return utterances[++index]
        while (true) {
            val element = nextElement(forward = true) ?: return null
            val tokens = tokenize(element)
            if (tokens.isNotEmpty()) {
                utterances = tokens
                passed = 0
                index = 0
                return utterances[index]
            }
            passed++
        }
    }

    open suspend fun previous(): TokenizedUtterance? {
        if (content == null) initPublicationIterator()
        if (index - 1 >= 0 && index - 1 < utterances.size) return utterances[--index]
        while (true) {
            val element = nextElement(forward = false) ?: return null
            val tokens = tokenize(element)
            if (tokens.isNotEmpty()) {
                utterances = tokens
                passed = 0
                // Walking back into an element starts at its last utterance, so it is read in
                // reverse.
                index = utterances.lastIndex
                return utterances[index]
            }
            passed++
        }
    }

    private suspend fun nextElement(forward: Boolean): Content.Element? {
        val iterator = content ?: return null
        // Turning round: step over the elements without text passed, then the one whose utterances were just read.
        if (lastForward == !forward && utterances.isNotEmpty()) {
            // Example: reading forward gave text element A, then empty B (passed 1), then the end;
            // turning back steps over B and A, 2 steps, so the next element returned is the one
            // before A.
            repeat(passed + 1) {
                if (if (forward) iterator.hasNext() else iterator.hasPrevious()) {
                    if (forward) iterator.next() else iterator.previous()
                }
            }
            passed = 0
        }
        lastForward = forward
        return if (forward) {
            if (iterator.hasNext()) iterator.next() else null
        } else {
            if (iterator.hasPrevious()) iterator.previous() else null
        }
    }

    private fun tokenize(element: Content.Element): List<TokenizedUtterance> {
        // Non-textual elements give an empty list, which next and previous count in passed and
        // pass over.
        val text = (element as? Content.TextualElement)?.text ?: return emptyList()
        // The element's language attribute wins over the publication's, and the tokenizer is
        // chosen for the language that results.
        val language = element.attributes.firstOrNull { it.key == Content.AttributeKey.LANGUAGE }?.value as? Language
            ?: publication.metadata.language
        val ranges = tokenizerFactory(language).tokenize(text)
        return ranges.mapIndexed { i, range ->
            val highlight = text.substring(range)
            // before and after hold the rest of the element's text around the range, so the
            // locator marks where the utterance sits inside its element.
            TokenizedUtterance(
                text = highlight,
                language = language,
                locator = element.locator.copy(
                    text = Locator.Text(
                        before = text.substring(0, range.first),
                        highlight = highlight,
                        after = text.substring(range.last + 1),
                    )
                ),
                contentSlice = ContentSlice(element, range),
                // The last utterance of an element closes its paragraph.
                flush = i == ranges.lastIndex,
            )
        }
    }
}
