/*
 * Wraps Readium's AndroidTtsPreferencesEditor in LocalTtsPreferencesEditor and checks that speed
 * and voice edits show up in its preferences. Voices are kept in a map keyed by language, and only
 * the entry of the resolved language changes. That language comes from the preferences, or from
 * the book metadata when the preferences set none.
 */
package com.solviria.app.reader.tts

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.navigator.media.tts.android.AndroidTtsDefaults
import org.readium.navigator.media.tts.android.AndroidTtsEngine.Voice
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.navigator.media.tts.android.AndroidTtsPreferencesEditor
import org.readium.r2.shared.publication.Metadata
import org.readium.r2.shared.util.Language
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Speed and voice picked in the read-aloud panel end up in the preferences the engine reads. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalTtsPreferencesEditorTest {
    private val fr = Language("fr")
    private val en = Language("en")

    /**
     * Empty Metadata and default settings leave the preferences passed in as the only source of a
     * language.
     */
    private fun editor(prefs: AndroidTtsPreferences) =
        LocalTtsPreferencesEditor(AndroidTtsPreferencesEditor(prefs, Metadata(), AndroidTtsDefaults()), emptySet())

    @Test
    fun speedAndVoiceOfTheCurrentLanguageReachThePreferences() {
        // The language is en while the map already holds a French voice, so the edits below must
        // add beside the fr entry rather than replace the map.
        val e = editor(AndroidTtsPreferences(language = en, voices = mapOf(fr to Voice.Id("fr-1"))))
        e.speed.set(1.5)
        e.voice.set(Voice.Id("en-2"))
        assertEquals(1.5, e.preferences.speed)
        assertEquals(mapOf(fr to Voice.Id("fr-1"), en to Voice.Id("en-2")), e.preferences.voices)
        // Clearing the voice drops only this language's entry.
        e.voice.set(null)
        assertEquals(mapOf(fr to Voice.Id("fr-1")), e.preferences.voices)
    }

    @Test
    fun withoutAChosenLanguageTheVoiceIsFiledUnderTheBooksLanguage() {
        // With no language in the preferences, the voice setter has to fall back to the book's
        // metadata language, "fr".
        val e = LocalTtsPreferencesEditor(AndroidTtsPreferencesEditor(AndroidTtsPreferences(), Metadata(languages = listOf("fr")), AndroidTtsDefaults()), emptySet())
        e.voice.set(Voice.Id("fr-2"))
        assertEquals(Voice.Id("fr-2"), e.voice.value)
        // The value read back and the stored map both use the fr key.
        assertEquals(mapOf(fr to Voice.Id("fr-2")), e.preferences.voices)
    }
}
