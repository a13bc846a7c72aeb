/*
 * Stores preferences for the TXT, PDF and text-to-speech readers in a temporary DataStore and
 * reads them back through new factories on the same store. In each test, a factory's preferences
 * value is wrapped in a navigator editor, changed there, and written back through edit. The second
 * test also shows that TTS values are changed on the way in.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.adapter.pdfium.navigator.PdfiumPreferencesEditor
import org.readium.navigator.media.tts.android.AndroidTtsEngine
import org.readium.navigator.media.tts.android.AndroidTtsPreferences
import org.readium.r2.navigator.epub.EpubPreferencesEditor
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.TextAlign
import org.readium.r2.shared.util.Language
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import preferences.FontFamilyName

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PreferenceEditorsTest {
    /**
     * Each call makes a store over a file that does not exist yet, so every test starts empty.
     */
    private fun store() = PreferenceDataStoreFactory.create {
        File.createTempFile("prefs", ".preferences_pb").also { it.delete() }
    }

    @Test
    fun settingsChangedInTheEditorAreStoredAndReadBack() = runBlocking {
        val store = store()
        val manager = LegadoTxtPreferencesFactory(store).createPreferencesEditor("txt")
        // The TXT factory's preferences are edited with the EPUB editor, and the fields set below
        // end up in editor.preferences.
        val editor = EpubPreferencesEditor(manager.preferences.value)
        editor.textAlign.set(TextAlign.START)
        editor.tapPageTurn.set(false)
        editor.fontFamily.set(FontFamilyName("serif"))
        // Nothing is stored until edit is called with the editor's result.
        manager.edit(editor.preferences)

        val reread = EpubPreferencesEditor(LegadoTxtPreferencesFactory(store).createPreferencesEditor("txt").preferences.value)
        assertEquals(TextAlign.START, reread.textAlign.value)
        assertEquals(false, reread.tapPageTurn.value)
        assertEquals(FontFamilyName("serif"), reread.fontFamily.value)
        // One-hand mode was never set, so it reads back as null.
        assertNull(reread.oneHandMode.value)
        // Values set on the right win; unset ones keep the left's.
        val merged = reread.preferences + reread.preferences.copy(textAlign = null, fontSize = 2.0)
        // textAlign is null on the right, so START from the left stays, while fontSize 2.0
        // replaces the left's value.
        assertEquals(TextAlign.START, merged.textAlign)
        assertEquals(2.0, merged.fontSize!!, 0.0)
    }

    @Test
    fun pdfAxisAndTtsVoicesSurviveTheStore() = runBlocking {
        val store = store()
        val pdf = PdfiumPreferencesFactory(store).createPreferencesEditor("pdf")
        val pdfEditor = PdfiumPreferencesEditor(pdf.preferences.value)
        pdfEditor.scrollAxis.set(Axis.HORIZONTAL)
        pdf.edit(pdfEditor.preferences)
        // Read through a new factory, so the axis comes from the store.
        assertEquals(Axis.HORIZONTAL, PdfiumPreferencesFactory(store).createPreferencesEditor("pdf").preferences.value.scrollAxis)

        val tts = AndroidTtsPreferencesFactory(store).createPreferencesEditor("tts")
        val voice = AndroidTtsEngine.Voice.Id("en-us-x-sfg")
        tts.edit(AndroidTtsPreferences(Language("fr"), mapOf(Language("en-US") to voice), pitch = 9.0, speed = 1.5))
        val back = AndroidTtsPreferencesFactory(store).createPreferencesEditor("tts").preferences.value
        // The book's language is not shared; pitch is brought into the system voice's range.
        assertNull(back.language)
        assertEquals(voice, back.voices!![Language("en-US")])
        // 9.0 comes back as 4.0, while speed 1.5 is kept as given.
        assertEquals(4.0, back.pitch!!, 0.0)
        assertEquals(1.5, back.speed!!, 0.0)
    }
}
