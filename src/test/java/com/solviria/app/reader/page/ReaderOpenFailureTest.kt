package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain

/** A book file the reader can't open (OpenFailure): the reader reports it and closes, back to the library. */
@RunWith(RobolectricTestRunner::class)
class ReaderOpenFailureTest {
    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aFileThatCannotBeOpenedClosesTheReader() {
        val reader = openBook("broken.epub", "not a zip".toByteArray())
        awaitOnMain { reader.isFinishing.takeIf { it } }
        assertEquals(null, reader.supportFragmentManager.findFragmentByTag("reader_fragment"))
    }
}
