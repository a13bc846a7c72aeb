/*
 * Chooses the speech highlight from a triple built by utteranceHighlightTriple, falling back to
 * the utterance locator.
 */
package com.solviria.app.reader.tts

import avatar.AvatarState
import org.readium.r2.shared.publication.Locator

/**
 * 高亮优先级：
 * - 先用三元组的第二项
 * - 其次用第一项
 * - 两者皆空且状态为 None 时不高亮，否则回退到当前位置
 */
internal fun resolveUtteranceHighlight(
    utterance: Locator?,
    triple: Triple<Locator?, Locator?, AvatarState>,
): Locator? {
    val (tokenLocator, sentenceLocator, avatarState) = triple
    return when {
        sentenceLocator != null -> sentenceLocator
        tokenLocator != null -> tokenLocator
        // Only None with both locators absent suppresses highlighting; other states use utterance,
        // which may itself be null.
        avatarState == AvatarState.None -> null
        else -> utterance
    }
}
