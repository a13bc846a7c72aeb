package com.solviria.reader.nativ.navigator

import com.solviria.reader.nativ.codec.NativeLocatorCodec
import org.readium.r2.shared.publication.Locator

/**
 * Keeps annotation decorations (notes, highlights, search results, reading progress)
 * for the native navigator, grouped by name.
 *
 * Decorations are given as locators and stored as chapter positions.
 */
class NativeDecorationLayer(
    private val codec: NativeLocatorCodec,
) {
    data class DecorationEntry(
        val id: String,
        val group: String,
        val chapterIndex: Int,
        val chapterPos: Int,
        val style: String,
    )

    private val decorationsByGroup = mutableMapOf<String, MutableList<DecorationEntry>>()
    var listener: DecorationListener? = null

    interface DecorationListener {
        fun onDecorationActivated(decorationId: String, locator: Locator)
    }

    data class Decoration(
        val id: String,
        val locator: Locator,
        val style: String,
    )

    /**
     * Apply decorations for a given group (e.g., "search-results", "notes", "highlights",
     * "reading-progress").
     */
    fun applyDecorations(decorations: List<Decoration>, group: String) {
        /**
         * Decorations whose locator the codec cannot decode are dropped, so a group may hold fewer
         * entries than were given.
         */
        val entries = decorations.mapNotNull { deco ->
            val chapterInfo = codec.decode(deco.locator) ?: return@mapNotNull null
            DecorationEntry(
                id = deco.id,
                group = group,
                chapterIndex = chapterInfo.first,
                chapterPos = chapterInfo.second,
                style = deco.style,
            )
        }
        /**
         * Replaces the whole group rather than merging into it; an empty list leaves the group
         * present but empty.
         */
        decorationsByGroup[group] = entries.toMutableList()
        invalidate()
    }

    /** Clear all decorations for a given group. */
    fun clearGroup(group: String) {
        decorationsByGroup.remove(group)
        invalidate()
    }

    /**
     * Called when the user taps a position. Groups are checked in a fixed order and the
     * first decoration at that position is reported to the listener.
     */
    fun handleTapAt(chapterIndex: Int, chapterPos: Int) {
        // Earlier groups win, so a note and a highlight at the same spot report only the note.
        // Groups not named here are stored but never reported on tap.
        for (group in listOf("notes", "highlights", "search-results", "reading-progress")) {
            val entries = decorationsByGroup[group] ?: continue
            val entry = entries.firstOrNull {
                // Only an exact chapter and position match counts; there is no range check.
                it.chapterIndex == chapterIndex && it.chapterPos == chapterPos
            }
            if (entry != null) {
                // If encoding fails, the search goes on to the next group instead of stopping.
                val locatorJson = codec.encode(chapterIndex, chapterPos) ?: continue
                listener?.onDecorationActivated(entry.id, locatorJson)
                return
            }
        }
    }

    /** Get a copy of the current decorations. */
    fun snapshot(): Map<String, List<DecorationEntry>> {
        // Each list is copied, so changes made by the caller do not reach the stored groups.
        return decorationsByGroup.mapValues { it.value.toList() }
    }

    private fun invalidate() {
    }
}
