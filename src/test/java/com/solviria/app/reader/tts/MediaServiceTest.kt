/*
 * Runs MediaService end to end under Robolectric. A TXT book is parsed, a Readium TtsNavigator is
 * made on it with the shadow TextToSpeech, and the service's binder is registered for its intent
 * so MediaService.bind can reach it. A session opened on the binder exposes a media session whose
 * player is then driven. The order matters: the navigator must exist before openSession, and the
 * session flow is read only after opening and again after stopSession. Asynchronous steps move
 * forward only when the main looper is idled or stepped by hand.
 */
package com.solviria.app.reader.tts

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.File
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.adapter.txtlegado.document.LegadoTxtDocumentFactory
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.navigator.media.tts.TtsNavigatorFactory
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsSettings
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.content.iterators.TextResourceContentIterator
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.asset.ContainerAsset
import org.readium.r2.shared.util.data.SingleResourceContainer
import org.readium.r2.shared.util.format.Format
import org.readium.r2.shared.util.format.Specification
import org.readium.r2.shared.util.mediatype.MediaType
import org.readium.r2.shared.util.resource.FileResource
import org.readium.r2.streamer.parser.txt.TxtParser
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MediaServiceTest {
    /**
     * Each test gets a fresh folder for book.txt.
     */
    @get:Rule val tmp = TemporaryFolder()

    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Writes the text, wraps it as a single-resource TXT asset and parses it. A failed parse ends
     * in a ClassCastException at the cast to Try.Success.
     */
    private fun open(text: String): Publication = runBlocking {
        val file = File(tmp.root, "book.txt").apply { writeText(text) }
        val asset = ContainerAsset(
            Format(setOf(Specification.Txt), MediaType.TEXT, "txt"),
            SingleResourceContainer(Url("book.txt")!!, FileResource(file)),
        )
        val parser = TxtParser(app, LegadoTxtDocumentFactory(), TextResourceContentIterator.Factory<Any>())
        (parser.parse(asset, null) as Try.Success).value.build()
    }

    /**
     * Creating the navigator waits for the engine's init. The first idle runs the creation up to
     * the TextToSpeech constructor, onInit(SUCCESS) is then fired by hand, and the second idle
     * lets creation finish. getCompleted throws if the deferred is still pending.
     */
    private fun navigator(publication: Publication, listener: TtsNavigator.Listener): TtsNavigator<*, *, *, *> {
        val created = MainScope().async {
            TtsNavigatorFactory(app, publication).createNavigator(listener, null, AndroidTtsPreferences())
        }
        ShadowLooper.idleMainLooper()
        // Without this manual callback the deferred never completes.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        return (created.getCompleted() as Try.Success).value
    }

    /** The app binds to the service, opens a session on it, and the system's controls drive it. */
    @Test
    fun mediaSessionShowsAndDrivesWhatIsRead() {
        val publication = open("Chapter 1 Start\nOne is here. Two is there.\n")
        var stopRequested = false
        val nav = navigator(publication, object : TtsNavigator.Listener { override fun onStopRequested() { stopRequested = true } })
        // The binder returned by the service's onBind is what the shadowed bindService delivers
        // for this intent.
        val service = Robolectric.buildService(MediaService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, MediaService::class.java), ComponentName(app, MediaService::class.java), service.get().onBind(Intent()),
        )
        // bind suspends until connected, and idling the main looper delivers the connection.
        val bound = MainScope().async { MediaService.bind(app) }
        ShadowLooper.idleMainLooper()
        val binder = bound.getCompleted()

        binder.openSession(nav, publication, "book-1")
        val session = binder.sessionFlow().value!!
        assertEquals("book-1", session.mediaSession.id)
        val player = session.mediaSession.player
        // Expected title: the first reading-order item's title, else the publication's title.
        assertEquals(publication.readingOrder.first().title ?: publication.metadata.title, player.mediaMetadata.title?.toString())

        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        val looper = shadowOf(Looper.getMainLooper())
        player.play()
        // Steps the main looper one task at a time until two utterances are spoken, capped at 2000
        // steps so the test cannot hang. Expected: the heading line, then the first sentence.
        repeat(2000) { if (tts.spokenTextList.size < 2) looper.runOneTask() }
        player.pause()
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("Chapter 1 Start", "One is here."), tts.spokenTextList)
        // A pause through the player must clear playWhenReady both on the navigator and on the
        // player.
        assertFalse(nav.playback.value.playWhenReady)
        assertFalse(player.playWhenReady)

        // The system's speed control reaches the engine.
        player.setPlaybackSpeed(1.5f)
        // Idling applies the speed change, which must reach the engine's settings as 1.5 and be
        // reported back in playbackParameters.
        ShadowLooper.idleMainLooper()
        assertEquals(1.5, (nav.settings.value as AndroidTtsSettings).speed, 0.001)
        assertEquals(1.5f, player.playbackParameters.speed)

        // Stopping the player is expected to reach the listener's onStopRequested.
        player.stop()
        assertEquals(true, stopRequested)
        binder.stopSession()
        // After stopSession the flow holds no session; the service is destroyed last.
        assertNull(binder.sessionFlow().value)
        service.destroy()
    }
}
