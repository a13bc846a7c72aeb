/*
 * Checks that sentence splitting cuts a sentence longer than the read-aloud limit into shorter
 * pieces and leaves shorter ones whole.
 */
package tokenizer

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.readium.r2.shared.publication.services.content.TextContentTokenizer
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.tokenizer.TextUnit

class SentenceTokenizerTest {
    /**
     * The limit is set on TextContentTokenizer itself, so it is cleared after each test.
     */
    @After
    fun reset() = TextContentTokenizer.setMaxSentenceLength(null)

    private fun sentences(text: String) =
        SentenceTokenizer(TextUnit.Sentence, Language("en")).tokenize(text).map { text.substring(it) }

    @Test
    fun sentencesLongerThanTheReadAloudLimitAreCutAtPauses() {
        val text = "Short one. This sentence, which runs on, is long. End."
        assertEquals(listOf("Short one.", "This sentence, which runs on, is long.", "End."), sentences(text))

        TextContentTokenizer.setMaxSentenceLength(20)
        // With a limit of 20, "This sentence," is 14 characters and "which runs on, is" is 17.
        assertEquals(listOf("Short one.", "This sentence,", "which runs on, is", "long.", "End."), sentences(text))
    }
}
