/*
 * Keeps each book's reading time against an injected clock, along with the set of note ids added
 * for each book. startReading opens a span, recordInteraction moves the idle cutoff, and flush
 * adds the counted time to the book's total. pause closes the span, and stop also clears every
 * total. Each public method is synchronized on the instance.
 */
package com.solviria.app.reader.manager.readingstat

import com.solviria.app.reader.tts.MediaServiceFacade

/**
 * Counts reading time per book: from startReading to pause/stop, leaving out spans of more than
 * [IDLE_MILLIS] without an interaction; also counts the notes added per book.
 */
class ReadingStatManager(
    private val mediaService: MediaServiceFacade,
    private val currentTimeMillisProvider: () -> Long,
) {
    private val readingMillis = mutableMapOf<String, Long>()
    private val notesAdded = mutableMapOf<String, MutableSet<String>>()
    private var currentBookId: String? = null
    private var countedUntil = 0L
    private var lastInteraction = 0L

    @Synchronized
    fun startReading(bookId: String) {
        flush()
        currentBookId = bookId
        countedUntil = currentTimeMillisProvider()
        lastInteraction = countedUntil
    }

    @Synchronized
    fun recordInteraction(bookId: String) {
        // A different book starts a new span; startReading flushes the old book's time first.
        if (bookId != currentBookId) return startReading(bookId)
        flush()
        lastInteraction = currentTimeMillisProvider()
    }

    @Synchronized
    fun pause() {
        flush()
        currentBookId = null
    }

    @Synchronized
    fun stop() {
        pause()
        readingMillis.clear()
        notesAdded.clear()
    }

    @Synchronized
    fun onNoteAdded(bookId: String, noteId: String) {
        notesAdded.getOrPut(bookId) { mutableSetOf() }.add(noteId)
    }

    @Synchronized
    fun readingMillis(bookId: String): Long {
        if (bookId == currentBookId) flush()
        return readingMillis[bookId] ?: 0L
    }

    /** Counts the time read so far into the open book's total. */
    @Synchronized
    fun flush() {
        val bookId = currentBookId ?: return
        val now = currentTimeMillisProvider()
        // Time counts only up to IDLE_MILLIS after the last interaction. With counting from 0, the
        // last interaction at 0 and now at 400000, end is 300000, so 300000 is added.
        val end = minOf(now, lastInteraction + IDLE_MILLIS)
        if (end > countedUntil) readingMillis[bookId] = (readingMillis[bookId] ?: 0L) + (end - countedUntil)
        // This moves to now, not to end, so idle time is dropped for good. A later flush at 500000
        // with no new interaction adds nothing.
        countedUntil = now
    }

    private companion object {
        const val IDLE_MILLIS = 5 * 60 * 1000L
    }
}
