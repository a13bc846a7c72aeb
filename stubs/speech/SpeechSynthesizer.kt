// Stand-in for the speech vendor SDK's utterance synthesizer (speech.SpeechSynthesizer), an engine
// this host lacks. It plays no audio: it times each utterance from its words and the voice's
// speed, and reports buffering, received audio, word ranges and completion to the callback on
// the main thread, as the SDK does.
package speech

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zenvivo.customSynthesize.library.bean.Timestamp
import com.zenvivo.customSynthesize.library.bean.Utterance
import com.zenvivo.customSynthesize.library.bean.VoiceBean
import playback.PlayerCallback
import preparation.PrepareCallback
import synthesis.AudioInfo

object SpeechSynthesizer {
    private const val MS_PER_CHAR = 60
    private val handler = Handler(Looper.getMainLooper())
    private val prepared = mutableMapOf<String, String>()
    private var callback: PlayerCallback? = null
    private var voice: VoiceBean? = null
    private var speaking: String? = null

    var volume = 1f
        private set

    fun setCallback(callback: PlayerCallback?) { this.callback = callback }

    fun initialize(context: Context, voiceBean: VoiceBean) { voice = voiceBean }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        prepared.clear()
        if (speaking != null) callback?.onSpeakStop()
        speaking = null
        voice = null
    }

    fun setVolume(volume: Float) { this.volume = volume }

    /** Keeps [text] under [utteranceId] for a later speak; an id kept already is reported so. */
    fun prepare(text: String, utteranceId: String, prepareCallback: PrepareCallback) {
        if (prepared.containsKey(utteranceId)) return prepareCallback.onAlreadyExists(utteranceId)
        prepared[utteranceId] = text
        prepareCallback.onPrepared(utteranceId)
    }

    fun isCacheValid(utteranceId: String, text: String): Boolean = prepared[utteranceId] == text

    fun retry(context: Context, utterance: Utterance): Int {
        val id = utterance.utteranceId ?: return -1
        val text = prepared[id] ?: utterance.text ?: return -1
        speak(text, id, true, voice ?: VoiceBean())
        return 0
    }

    fun pauseSpeaking() {
        handler.removeCallbacksAndMessages(null)
        if (speaking != null) callback?.onSpeakPause()
        speaking = null
    }

    fun speak(text: String, utteranceId: String, isForward: Boolean, voiceBean: VoiceBean) {
        handler.removeCallbacksAndMessages(null)
        prepared[utteranceId] = text
        speaking = utteranceId
        val speed = voiceBean.speed.takeIf { it > 0f } ?: 1f
        val words = Regex("\\S+").findAll(text).map { w ->
            Timestamp(0, 0, w.value, w.range.first, w.range.last + 1)
        }.toList()
        var time = 0
        val timed = words.map { w ->
            val start = time
            time += ((w.textEnd - w.textBegin + 1) * MS_PER_CHAR / speed).toInt()
            Timestamp(start, time, w.text, w.textBegin, w.textEnd)
        }
        val utterance = Utterance().apply { this.utteranceId = utteranceId; this.text = text }
        val cb = callback
        cb?.onSpeakBufferingStart()
        cb?.onAudioReceiveInfo(AudioInfo(utterance, true, timed))
        cb?.onSpeakBufferingEnd()
        timed.forEach { w ->
            handler.postDelayed({
                cb?.onSpeakRange(w.textBegin, w.textEnd, 0, text.length, text)
                cb?.onSpeakProgress(100f * w.textEnd / text.length.coerceAtLeast(1), w.textBegin, w.textEnd, text)
            }, w.startTime.toLong())
        }
        handler.postDelayed({
            speaking = null
            cb?.onSpeakDone(utteranceId)
        }, time.toLong())
    }
}
