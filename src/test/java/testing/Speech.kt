package testing

import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import org.robolectric.Shadows.shadowOf

/**
 * Starts the device's engine [engine], which then says each sentence until the returned call ends
 * it (its shadow ends each at once, and so the book). The app's listener is taken over before the
 * first sentence: the main thread runs one task at a time until the app has set it.
 */
fun holdSentences(engine: TextToSpeech): () -> Unit {
    shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
    val looper = shadowOf(Looper.getMainLooper())
    val end = System.currentTimeMillis() + 10_000
    while (shadowOf(engine).utteranceProgressListener == null && System.currentTimeMillis() < end) {
        if (looper.isIdle) Thread.sleep(5) else looper.runOneTask()
    }
    val app = shadowOf(engine).utteranceProgressListener ?: throw AssertionError("timed out")
    var current: String? = null
    engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
        override fun onStart(id: String) { current = id; app.onStart(id) }
        override fun onDone(id: String) = Unit
        @Deprecated("") override fun onError(id: String) = app.onError(id)
    })
    return { current?.let(app::onDone) }
}
