/*
 * Holds a sentence plus the start offset and length of the selected text within it; toString
 * prints all three fields.
 */
package com.solviria.app.reader.page.note

data class TranslationSelectionContext(
    val sentence: String,
    val selectedTextStartInSentence: Int,
    val selectedTextLength: Int,
) {
    override fun toString(): String {
        return "TranslationSelectionContext(" +
            "sentence=$sentence, " +
            "selectedTextStartInSentence=$selectedTextStartInSentence, " +
            "selectedTextLength=$selectedTextLength)"
    }

}
