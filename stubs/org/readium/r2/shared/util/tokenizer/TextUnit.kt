// Stand-in for Readium's org.readium.r2.shared.util.tokenizer.TextUnit (toolkit not served).
package org.readium.r2.shared.util.tokenizer

/** The span of text a tokenizer cuts content into. */
enum class TextUnit { Character, Word, Sentence, Paragraph }
