// Stand-in for the speech vendor SDK's prepare callback (preparation.PrepareCallback): the outcome
// of SpeechSynthesizer.prepare for one utterance.
package preparation

interface PrepareCallback {
    fun onPrepared(utteranceId: String)
    fun onAlreadyExists(utteranceId: String)
    fun onError(utteranceId: String, code: Int, message: String)
}
