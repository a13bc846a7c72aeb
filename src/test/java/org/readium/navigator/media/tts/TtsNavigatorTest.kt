/*
 * Tests the text-to-speech navigator over a plain-text book, and the utterance iterator over
 * hand-built content. The first test parses a small TXT file into a publication and creates the
 * navigator in a main-thread coroutine. It completes the shadowed engine's initialization by hand,
 * then skips, plays, pauses and resumes, checking the location and the spoken texts. The second
 * gives the iterator a non-text element before a text element. It checks that stepping back from
 * the first sentence yields null, and that stepping forward and back otherwise works.
 */
package org.readium.navigator.media.tts

import android.os.Looper
import android.speech.tts.TextToSpeech
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Manifest
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.Content
import org.readium.r2.shared.publication.services.content.ContentService
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.shared.util.tokenizer.TextUnit
import org.readium.r2.streamer.parser.txt.TxtParser
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import tokenizer.SentenceTokenizer

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TtsNavigatorTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Writes the text to a temporary file and wraps it as a single-resource TXT asset. The cast
     * fails the test if parsing returns a failure.
     */
    private fun open(text: String): Publication = runBlocking {
        val file = File(tmp.root, "book.txt").apply { writeText(text) }
        val asset = ContainerAsset(
            Format(setOf(Specification.Txt), MediaType.TEXT, "txt"),
            SingleResourceContainer(Url("book.txt")!!, FileResource(file)),
        )
        val parser = TxtParser(RuntimeEnvironment.getApplication(), LegadoTxtDocumentFactory(), TextResourceContentIterator.Factory<Any>())
        (parser.parse(asset, null) as Try.Success).value.build()
    }

    @Test
    fun readsAloudInOrderWithNextPauseAndResume() {
        // Each line becomes at least one utterance, and the second line splits into two sentences,
        // as the expected spoken list shows.
        val publication = open("Chapter 1 Start\nOne is here. Two is there.\nThree ends it.\nChapter 2 More\nFour.\n")
        val factory = TtsNavigatorFactory(RuntimeEnvironment.getApplication(), publication)
        val listener = object : TtsNavigator.Listener { override fun onStopRequested() = Unit }
        val created = MainScope().async { factory.createNavigator(listener, null, AndroidTtsPreferences()) }
        // Idling lets creation run until it has made the TextToSpeech instance read on the next
        // line.
        ShadowLooper.idleMainLooper()
        // The system TTS reports that it has started.
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        val navigator = (created.getCompleted() as Try.Success).value
        // Before playing, the location sits on the first utterance, the book's first line.
        assertEquals("Chapter 1 Start", navigator.location.value.utterance)

        navigator.skipToNextUtterance()
        ShadowLooper.idleMainLooper()
        assertEquals("One is here.", navigator.location.value.utterance)
        // Skipping moves the location without handing anything to the engine.
        assertTrue(tts.spokenTextList.isEmpty())

        navigator.play()
        val looper = shadowOf(Looper.getMainLooper())
        // Running one task at a time lets the pause land right after the second utterance is
        // spoken, not after the whole book.
        while (tts.spokenTextList.size < 2) looper.runOneTask()
        navigator.pause()
        ShadowLooper.idleMainLooper()
        assertFalse(navigator.playback.value.playWhenReady)
        assertEquals(listOf("One is here.", "Two is there."), tts.spokenTextList)
        // After the pause, the location stays on the last utterance spoken.
        assertEquals("Two is there.", navigator.location.value.utterance)

        navigator.play()
        ShadowLooper.idleMainLooper()
        // Resuming speaks the paused utterance again from its start, so "Two is there." appears
        // twice. The rest of the book through "Four." is then spoken within a single idle.
        assertEquals(
            listOf("One is here.", "Two is there.", "Two is there.", "Three ends it.", "Chapter 2 More", "Four."),
            tts.spokenTextList,
        )
        // Once the last utterance is done, the playback state is Ended.
        assertTrue(navigator.playback.value.state is MediaNavigator.State.Ended)
    }

    @Test
    fun aBookOpeningWithAPictureGoesOnFromTheSentenceWhereNoPreviousOneWasFound() = runBlocking {
        val locator = Locator(Url("book.txt")!!, MediaType.TEXT)
        // An element with no text, standing for a picture, placed before the sentences.
        val picture = object : Content.Element {
            override val locator = locator
            override val attributes = emptyList<Content.Attribute<*>>()
        }
        val text = Content.TextElement(locator, Content.TextElement.Role.Body, listOf(Content.TextElement.Segment(locator, "One is here. Two is there.")))
        val content = object : ContentService {
            override fun content(start: Locator?) = object : Content {
                override fun iterator() = TextResourceContentIterator(listOf(picture, text), 0)
            }
        }
        val publication = Publication(Manifest(Metadata()), servicesBuilder = Publication.ServicesBuilder(content = { content }))
        // The tokenizer factory builds a sentence tokenizer for whatever argument the iterator
        // passes it.
        val iterator = TtsUtteranceIterator(publication, { SentenceTokenizer(TextUnit.Sentence, it) }, null)

        assertEquals("One is here.", iterator.next()?.text)
        // Nothing comes before the first sentence: the picture yields no utterance, so previous
        // gives null.
        assertNull(iterator.previous())
        assertEquals("Two is there.", iterator.next()?.text)
        // Running off the end keeps the position on "Two is there.". So previous then gives the
        // sentence before it, not the last one.
        assertNull(iterator.next())
        assertEquals("One is here.", iterator.previous()?.text)
    }
}
