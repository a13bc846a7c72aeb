/*
 * Turns a book into text chunks for speech, reading sentences through two separate iterators. The
 * feed iterator, together with the cursor, tracks how far getFollowingUtterances has delivered;
 * seek or open moves it and resets the cursor. getUtteranceWindow reloads only the window
 * iterator, so looking up a window never moves the feed position. Every utterance handed out is
 * put in an insertion-ordered cache so getUtterance can find it by id, and seek and open empty
 * that cache.
 */
package com.solviria.app.reader.tts.native_

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.solviria.app.reader.tts.chunk.ChunkUtteranceWindow
import com.solviria.app.reader.tts.chunk.TtsContentSession
import logging.Logger
import org.readium.navigator.media.tts.TtsUtterance
import org.readium.r2.shared.publication.Locator

/**
 * [TtsContentSession] 的原生实现。
 *
 * 双迭代器设计：
 * - [feedIterator] 被 `getFollowingUtterances()`、`seek()` 和 `open()` 共同使用。
 * - [windowIterator] 专用于 `getUtteranceWindow()`，使其对句子索引的修改
 *   不会影响 Feed 管线的位置。
 */
class NativeChunkContentSession(
    private val feedIterator: NativeTtsUtteranceIterator,
    private val windowIterator: NativeTtsUtteranceIterator,
) : TtsContentSession {

    /**
     * Index in the feed iterator's current chapter of the last sentence handed out. It is set to
     * -1 after a chapter change so that cursor + 1 points at sentence 0.
     */
    private var cursor = 0

    /** 缓存：最多保留最近 [MAX_CACHE_SIZE] 条 utterance，供按 unitId 回查 */
    private val utteranceCache = LinkedHashMap<String, TtsUtterance>()

    /** cacheUtterance() 的调用次数，在 seek()/open() 时清零 */
    private var cacheMisses = 0L

    /** 缓存 utterance，并裁剪到上限 */
    private fun cacheUtterance(utterance: TtsUtterance) {
        // Putting an id that is already cached keeps its original place in the LinkedHashMap's
        // insertion order, so trimming still treats it as old.
        utteranceCache[utterance.id] = utterance
        cacheMisses++
        trimCache()
    }

    /** 从当前章节起向后跳过没有句子的章节，直到章节不再变化或达到跳过上限 */
    private suspend fun skipEmptyChaptersForward() {
        var skipped = 0
        while (feedIterator.getSentences().isEmpty() &&
            feedIterator.getChapterNavigator().hasNext(feedIterator.getChapterIndex())
        ) {
            val chapterBefore = feedIterator.getChapterIndex()
            feedIterator.moveToNextChapter()
            // Stops if the move left the chapter unchanged, or once the counter passes the limit,
            // which allows up to 201 moves.
            if (feedIterator.getChapterIndex() == chapterBefore || ++skipped > MAX_EMPTY_CHAPTER_SKIPS) {
                break
            }
        }
    }

    private fun trimCache() {
        while (utteranceCache.size > MAX_CACHE_SIZE) {
            // Insertion order puts the oldest entry first: with a limit of 8000, the 8001st new id
            // evicts the first one.
            val oldest = utteranceCache.keys.firstOrNull() ?: break
            utteranceCache.remove(oldest)
        }
    }

    /** 将 utterance 转为 ChunkDescriptor（以 utterance 的 id 作为 unitId） */
    override fun toChunk(utterance: TtsUtterance): ChunkDescriptor {
        // A newline is added only when the text has none anywhere, so text that already contains a
        // line break is kept as it is.
        val normalized = if (utterance.text.contains("\n")) utterance.text
            else "${utterance.text}\n"
        return ChunkDescriptor(
            utterance.id,
            normalized,
        )
    }

    /**
     * 从 feedIterator 取出下一批 utterance。
     *
     * 到达当前章节末尾时推进到下一章节，再继续收集。
     */
    override suspend fun getFollowingUtterances(limit: Int, maxTextChars: Int): List<TtsUtterance> {
        val out = mutableListOf<TtsUtterance>()
        var accumulatedChars = 0
        var localCursor = cursor + 1

        // Each attempt yields at most one sentence. An attempt that cannot change chapter or read
        // a sentence is spent without output.
        for (attempt in 0 until limit) {
            // ── 遇到当前章节末尾，移步到下一章节 ──
            if (localCursor >= feedIterator.getSentences().size) {
                if (!feedIterator.moveToNextNonEmptyChapter()) continue
                localCursor = 0
                cursor = -1
            }

            val item = feedIterator.sentenceItem(localCursor) ?: continue

            // ── 字符数总是累加；超出上限时只在结果为空的情况下仍收集 ──
            accumulatedChars += item.text.length
            // With maxTextChars 100 and sentences of 60 and 50 characters, the first is kept (60)
            // and the second is dropped (110). Because localCursor does not move, the remaining
            // attempts re-read the same sentence and keep adding its length, so nothing more is
            // added.
            if (accumulatedChars <= maxTextChars || out.isEmpty()) {
                cacheUtterance(item)
                out += item
                cursor = localCursor
                localCursor = cursor + 1
            }
        }
        return out
    }

    override suspend fun getUtteranceWindow(locator: Locator): ChunkUtteranceWindow? {
        val iterator = windowIterator
        iterator.loadFromLocator(locator)
        if (iterator.getSentences().isEmpty()) return null

        // The clamp keeps the index inside the chapter's sentence list.
        val savedCursor = iterator.getSentenceIndex().coerceAtMost(iterator.getSentences().lastIndex)
        val current = iterator.sentenceItem(savedCursor) ?: return null
        iterator.setSentenceIndex(savedCursor)
        val previous = iterator.stepPrevExtracted()
        // Stepping back moved the iterator, so the locator is loaded again before stepping forward
        // from the same sentence.
        iterator.loadFromLocator(locator)
        val restoreCursor = iterator.getSentenceIndex().coerceAtMost(iterator.getSentences().lastIndex)
        iterator.setSentenceIndex(restoreCursor)
        val next = iterator.stepNextExtracted()
        // All three are cached so getUtterance can later resolve their ids.
        listOfNotNull(previous, current, next).forEach { cacheUtterance(it) }
        Logger.d(
            "NativeChunkContentSession",
            "window: current=${current.id} hasPrev=${previous != null} hasNext=${next != null}",
        )
        return ChunkUtteranceWindow(previous, current, next)
    }

    override suspend fun getCurrentUtterance(): TtsUtterance? {
        // Returns null when the cursor is -1 right after a chapter change.
        val current = feedIterator.sentenceItem(cursor) ?: return null
        cacheUtterance(current)
        return current
    }

    override fun getUtterance(unitId: String): TtsUtterance? {
        // Only ids cached since the last seek or open are found.
        return utteranceCache[unitId]
    }

    /**
     * 定位到 locator，跳过其后的空章节，并清空缓存。
     */
    override suspend fun seek(locator: Locator) {
        feedIterator.loadFromLocator(locator)
        skipEmptyChaptersForward()
        // A negative sentence index from the iterator becomes 0.
        cursor = feedIterator.getSentenceIndex().coerceAtLeast(0)
        utteranceCache.clear()
        cacheMisses = 0L
        Logger.d("NativeChunkContentSession",
            "seek: chapterIdx=${feedIterator.getChapterIndex()} cursor=$cursor")
    }

    /** 从 initialLocator 加载初始位置，跳过其后的空章节，并清空缓存。 */
    suspend fun open(initialLocator: Locator) {
        // Does the same steps as seek, and its log also records the chapter's sentence count.
        feedIterator.loadFromLocator(initialLocator)
        skipEmptyChaptersForward()
        cursor = feedIterator.getSentenceIndex().coerceAtLeast(0)
        utteranceCache.clear()
        cacheMisses = 0L
        Logger.d("NativeChunkContentSession",
            "open: chapterIdx=${feedIterator.getChapterIndex()} cursor=$cursor sentences=${feedIterator.getSentences().size}")
    }

    companion object {
        private const val MAX_CACHE_SIZE = 8000

        /** 最多跳过 200 个空章节，防止无限循环 */
        private const val MAX_EMPTY_CHAPTER_SKIPS = 200
    }
}
