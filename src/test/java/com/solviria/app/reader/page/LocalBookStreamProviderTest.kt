/*
 * Checks that LocalBookStreamProvider treats a Book's bookUrl as a file path. An existing file is
 * opened as a stream of its bytes. For a missing file, openParcelFileDescriptor returns null,
 * while open throws FileNotFoundException.
 */
package com.solviria.app.reader.page

import com.solviria.reader.nativ.legado.data.entities.Book
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileNotFoundException

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class LocalBookStreamProviderTest {

    @Test
    fun readsTheBookFileAndReportsAMissingOneEachItsOwnWay() {
        // The text is non-ASCII, so the comparison below also shows that the bytes decode back
        // unchanged as UTF-8.
        val file = File.createTempFile("book", ".txt").apply { writeText("第一章 开始") }
        val provider = LocalBookStreamProvider()

        assertEquals("第一章 开始", provider.open(Book(bookUrl = file.path)).use { it.readBytes().decodeToString() })

        // A path beside the temp file under a prefixed name, which the test never creates.
        val missing = Book(bookUrl = File(file.parentFile, "gone-${file.name}").path)
        assertNull(provider.openParcelFileDescriptor(missing))
        try {
            provider.open(missing)
            // Reached only if open returned a stream for the missing file.
            throw AssertionError("a missing file opened")
        } catch (expected: FileNotFoundException) {
        }
        file.delete()
    }
}
