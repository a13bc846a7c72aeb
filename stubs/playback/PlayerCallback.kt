// Stand-in for the speech vendor SDK's player callback (playback.PlayerCallback): what
// SpeechSynthesizer reports while it buffers, receives and speaks an utterance.
package playback

import com.zenvivo.customSynthesize.library.bean.Utterance
import synthesis.AudioInfo
import synthesis.ServerErrorResult

interface PlayerCallback {
    fun onSpeakBufferingStart()
    fun onSpeakBufferingEnd()
    fun onTtsServerError(result: ServerErrorResult?)
    fun onError(code: Int, msg: String?, sdkUtterance: Utterance?)
    fun onSpeakProgress(progressPercentage: Float, start: Int, end: Int, text: String?)
    fun onSpeakRange(wordStart: Int, wordEnd: Int, sentenceStart: Int, sentenceEnd: Int, sentence: String?)
    fun onSpeakPause()
    fun onSpeakResume()
    fun onAudioReceiveFinish(filePath: String?)
    fun onAudioReceiveInfo(audioInfo: AudioInfo?)
    fun onSpeakStop()
    fun onSpeakFinish()
    fun onSpeakDone(utteranceId: String?)
}
