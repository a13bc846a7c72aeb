// Stand-in for the Readium toolkit's text content tokenizer setting (not served): the longest
// sentence read aloud as one utterance; the sentence tokenizer cuts longer ones.
package org.readium.r2.shared.publication.services.content

object TextContentTokenizer {
    /** Null: sentences are not cut. */
    @Volatile
    var maxSentenceLength: Int? = null
        private set

    fun setMaxSentenceLength(length: Int?) {
        maxSentenceLength = length?.takeIf { it > 0 }
    }
}
