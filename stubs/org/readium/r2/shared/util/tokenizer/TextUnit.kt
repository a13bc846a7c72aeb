// Stand-in for the Readium toolkit's TextUnit (not served): the unit a text tokenizer splits into.
package org.readium.r2.shared.util.tokenizer

enum class TextUnit { Character, Word, Sentence, Paragraph }
