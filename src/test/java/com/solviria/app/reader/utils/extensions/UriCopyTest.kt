/*
 * Copies a file URI into a chosen temp directory with copyToTempFile, then checks the copy's
 * folder, extension and bytes. A URI to a file that does not exist must come back as a
 * FileNotFound failure inside the Try.
 */
package com.solviria.app.reader.utils.extensions

import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.content.ContentResolverError
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UriCopyTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun copiesABookIntoTheTempDirOrTellsItIsMissing() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val book = File(tmp.newFolder("in"), "a.epub").apply { writeText("epub bytes") }
        val out = tmp.newFolder("out")

        // A failure here fails the test at the cast.
        val copy = (Uri.fromFile(book).copyToTempFile(context, out) as Try.Success).value
        assertEquals(out, copy.parentFile)
        // The copy keeps the source file's extension.
        assertEquals("epub", copy.extension)
        assertEquals("epub bytes", copy.readText())

        // The missing file sits in the same folder as the real one, so only its absence differs.
        val missing = Uri.fromFile(File(book.parentFile, "gone.txt")).copyToTempFile(context, out)
        assertTrue((missing as Try.Failure).value is ContentResolverError.FileNotFound)
    }
}
