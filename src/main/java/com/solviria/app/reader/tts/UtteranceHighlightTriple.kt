/*
 * Packs token locator, sentence locator and avatar state in the order resolveUtteranceHighlight
 * destructures them.
 */
package com.solviria.app.reader.tts

import avatar.AvatarState
import org.readium.r2.shared.publication.Locator

internal fun utteranceHighlightTriple(
    tokenLocator: Locator?,
    sentenceLocator: Locator?,
    avatarState: AvatarState
): Triple<Locator?, Locator?, AvatarState> = Triple(tokenLocator, sentenceLocator, avatarState)
