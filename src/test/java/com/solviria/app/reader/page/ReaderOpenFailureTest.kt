package com.solviria.app.reader.page

import com.solviria.app.reader.page.ReaderOpenTest.Companion.openBook
import android.widget.TextView
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import testing.AppOnBackend
import testing.AppOnBackend.awaitOnMain
import testing.allViews

/** A book file the reader can't open (OpenFailure), opened from the library: the reader says so and closes, back to the library. */
@RunWith(RobolectricTestRunner::class)
class ReaderOpenFailureTest {
    @After fun settle() = AppOnBackend.settle()

    companion object {
        @BeforeClass @JvmStatic fun startBackend() = AppOnBackend.start()
        @AfterClass @JvmStatic fun stopBackend() = AppOnBackend.stop()
    }

    @Test
    fun aFileThatCannotBeOpenedClosesTheReader() {
        val reader = openBook("broken.epub", "not a zip".toByteArray())
        awaitOnMain { reader.isFinishing.takeIf { it } }
        // It says so in a toast (the app's toasts show their text in a view of their own).
        awaitOnMain { ShadowToast.getLatestToast()?.view?.let(::allViews)?.firstOrNull { (it as? TextView)?.text?.toString() == "This book can't be opened." } }
        assertEquals(null, reader.supportFragmentManager.findFragmentByTag("reader_fragment"))
    }
}
