package com.solviria.app.reader.tts.native_

// The iterator's cursor under the accessor names the chunk content session reads it by.

internal fun NativeTtsUtteranceIterator.getSentences(): List<IntRange> = sentences

internal fun NativeTtsUtteranceIterator.getChapterIndex(): Int = chapterIndex

internal fun NativeTtsUtteranceIterator.getSentenceIndex(): Int = sentenceIndex

internal fun NativeTtsUtteranceIterator.setSentenceIndex(index: Int) {
    sentenceIndex = index
}

/** Moves chapter by chapter through the open book. */
internal fun interface NativeChapterNavigator {
    fun hasNext(chapterIndex: Int): Boolean
}

internal fun NativeTtsUtteranceIterator.getChapterNavigator(): NativeChapterNavigator =
    NativeChapterNavigator { bookSource.hasNextChapter(it) }
