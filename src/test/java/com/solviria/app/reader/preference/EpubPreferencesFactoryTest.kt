/*
 * Checks that the EPUB preferences factory seeds an empty DataStore with its initial values. It
 * also checks that an edit, including a background image and its opacity, reads back through a
 * second factory built on the same store.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.readium.r2.navigator.preferences.BackgroundImage
import org.readium.r2.navigator.preferences.TextAlign
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EpubPreferencesFactoryTest {
    @Test
    fun editedPreferencesAndBackgroundComeBackInANewEditor() = runBlocking {
        // The temp file is deleted at once, so DataStore starts with no file and the factory's
        // initial value applies.
        val file = File.createTempFile("prefs", ".preferences_pb").also { it.delete() }
        val store = PreferenceDataStoreFactory.create { file }
        val editor = EpubPreferencesFactory(store).createPreferencesEditor("epub")
        // A fresh store starts from the factory's initial value.
        assertEquals(TextAlign.JUSTIFY, editor.preferences.value.textAlign)
        assertEquals(1.5, editor.preferences.value.paragraphSpacing!!, 0.0)

        val image = BackgroundImage(BackgroundImage.Source.FILE, "bg.webp", 0.2, 0.8)
        editor.edit(editor.preferences.value.copy(fontSize = 1.4, backgroundImage = image, backgroundImageOpacity = 0.6))

        // A new factory and editor read what the first one wrote, so the check covers what was
        // stored rather than the first editor's in-memory state.
        val reread = EpubPreferencesFactory(store).createPreferencesEditor("epub").preferences.value
        assertEquals(1.4, reread.fontSize!!, 0.0)
        assertEquals(image, reread.backgroundImage)
        assertEquals(0.6, reread.backgroundImageOpacity!!, 0.0)
    }
}
