/*
 * Checks that buffering reported by a speech engine changes the player's playback state only while
 * it concerns the request being spoken. A fake engine records queued request ids and keeps the
 * listener the player registers, so the test can fire start, buffering and done callbacks by hand.
 * A fake iterator supplies two fixed sentences. Every callback is followed by idling the main
 * looper, so the player's reaction has run before its state is read.
 */
package org.readium.navigator.media.tts

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.data.Container
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.Resource
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TtsPlayerBufferingTest {
    private class Engine : TtsEngine<AndroidTtsSettings, AndroidTtsPreferences, TtsEngine.TtsError, String> {
        /**
         * Set when the player registers itself; the !! uses below rely on that happening during
         * open or play.
         */
        var heard: TtsEngine.UtteranceListener<TtsEngine.TtsError>? = null
        /**
         * Only request ids are kept, in queuing order; the text and language are dropped.
         */
        val queued = mutableListOf<TtsEngine.RequestId>()
        override val settings = MutableStateFlow(AndroidTtsSettings(Language("en")))
        override fun submitPreferences(preferences: AndroidTtsPreferences) = Unit
        override fun setListener(listener: TtsEngine.UtteranceListener<TtsEngine.TtsError>) { heard = listener }
        override fun getVoices(): Set<String> = emptySet()
        override fun queueUtterance(requestId: TtsEngine.RequestId, text: String, language: Language, isForward: Boolean) { queued += requestId }
        override fun speak(id: String, utterance: String) = Unit
        override fun stop() = Unit
        override fun close() = Unit
    }

    /** Two sentences, as a native iterator would give them. */
    private class Sentences(publication: Publication) : TtsUtteranceIterator(publication, { error("unused") }, null) {
        // Index -1 means before the first sentence.
        private val texts = listOf("One.", "Two.")
        private var index = -1
        // Returns null outside 0 and 1; otherwise an utterance with id "s0" or "s1", position i +
        // 1 and the text as highlight.
        private fun at(i: Int) = texts.getOrNull(i)?.let {
            TokenizedUtterance("s$i", it, 0, Locator(Url("c.txt")!!, MediaType.TEXT), Locator.Locations(position = i + 1), Locator.Text(highlight = it), null)
        }
        override suspend fun initPublicationIterator() { index = -1 }
        // The index only moves when a sentence exists, so from -1 next gives "One." then "Two.",
        // and a third next gives null and stays on "Two.".
        override suspend fun next() = at(index + 1)?.also { index++ }
        override suspend fun previous() = at(index - 1)?.also { index-- }
    }

    @Test
    fun engineBufferingShowsInThePlayerStateForTheCurrentRequestOnly() {
        // The container is empty; no resource is read, since Sentences supplies the text.
        val publication = Publication(Manifest(Metadata(), readingOrder = listOf(Link(Url("c.txt")!!))), object : Container {
            override val entries: Set<Url> = emptySet()
            override fun get(url: Url): Resource? = null
        })
        val engine = Engine()
        val player = TtsPlayer(engine, TtsUtteranceSource(Sentences(publication)), MainScope())
        // open suspends, so it runs in a main-thread coroutine that the idle below advances.
        MainScope().launch { player.open() }
        ShadowLooper.idleMainLooper()
        player.play()
        ShadowLooper.idleMainLooper()
        // single() asserts that play has queued exactly one request, the first sentence.
        val first = engine.queued.single()
        // The request is started before buffering is reported, as an engine would do.
        engine.heard!!.onStart(first)
        engine.heard!!.onBufferingStart(first)
        ShadowLooper.idleMainLooper()
        assertEquals(TtsPlayer.PlaybackState.Buffering, player.state.value.playbackState)
        engine.heard!!.onBufferingEnd(first)
        ShadowLooper.idleMainLooper()
        assertEquals(TtsPlayer.PlaybackState.Ready, player.state.value.playbackState)

        // Once the next sentence is asked for, the first request's buffering no longer counts.
        engine.heard!!.onDone(first)
        ShadowLooper.idleMainLooper()
        // Finishing the first request makes the player move on to "Two.".
        assertEquals("Two.", player.utterance.value?.utterance?.text)
        engine.heard!!.onStart(engine.queued.last())
        // This buffering start names the first request while the second is playing, so the state
        // must stay Ready.
        engine.heard!!.onBufferingStart(first)
        ShadowLooper.idleMainLooper()
        assertEquals(TtsPlayer.PlaybackState.Ready, player.state.value.playbackState)
    }
}
