/*
 * Builds one feed window by turning the following utterances into chunk units until the batch
 * limits say stop. Seed text counts toward the totals but adds no unit, and the shared feed state
 * records when content runs out.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.zenvivo.customSynthesize.library.chunk.ChunkDescriptor
import com.solviria.app.reader.tts.chunk.TtsContentSession
import org.readium.navigator.media.tts.TtsUtterance

// Pulls utterances one by one until the batch limits are hit or the content runs out.
internal suspend fun collectWindow(
    contentSession: TtsContentSession,
    feedState: ChunkFeedState,
    feedBatchChars: Int,
    feedBatchWords: Int,
    initialUtterance: TtsUtterance?,
    initialText: String,
): ChunkFeedWindow {
    val units = ArrayList<ChunkDescriptor>()
    var chars = initialText.length
    var words = ChunkFeedLimits.countWords(initialText)
    // Sentence completion is sticky: once any text ends a sentence, it stays true for the rest of
    // the window.
    var endsSentence = ChunkFeedLimits.endsSentence(initialText)

    // A supplied utterance is used first; otherwise one is requested, and getting none marks the
    // end right away.
    var utterance = initialUtterance ?: contentSession.getFollowingUtterances(1).firstOrNull()
    if (utterance == null) {
        feedState.reachedEnd = true
    }
    // The limit is checked before any conversion, so a seed that already reaches the limit yields
    // an empty window.
    while (
        utterance != null &&
        !ChunkFeedLimits.isLimitReached(
            hasCompleteSentence = endsSentence,
            totalChars = chars,
            totalWords = words,
            maxChars = feedBatchChars,
            maxWords = feedBatchWords,
        )
    ) {
        val unit = contentSession.toChunk(utterance)
        units += unit
        chars += unit.content.length
        words += ChunkFeedLimits.countWords(unit.content)
        endsSentence = endsSentence || ChunkFeedLimits.endsSentence(unit.content)
        // Checked again after each append so that no further utterance is requested once the limit
        // is hit.
        if (
            ChunkFeedLimits.isLimitReached(
                hasCompleteSentence = endsSentence,
                totalChars = chars,
                totalWords = words,
                maxChars = feedBatchChars,
                maxWords = feedBatchWords,
            )
        ) {
            break
        }
        utterance = contentSession.getFollowingUtterances(1).firstOrNull()
        if (utterance == null) {
            feedState.reachedEnd = true
        }
    }
    return ChunkFeedWindow(
        units = units,
        chars = chars,
        words = words,
    )
}
