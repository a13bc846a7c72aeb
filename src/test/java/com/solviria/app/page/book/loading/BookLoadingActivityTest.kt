/*
 * Opens BookLoadingActivity for a cloud book against a dynamic-proxy IBookRepository registered in
 * ServiceLocator. The test checks that the page downloads the book, takes the updated copy that
 * has a local file, hands it to the route's callback and finishes. The proxy's downloadBook emits
 * two updates into a shared flow, first for another book and then for "b1", so the page must pick
 * updates by book id.
 */
package com.solviria.app.page.book.loading

import android.app.Application
import android.content.Intent
import android.os.Looper
import app.service.ServiceLocator
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.data.repository.book.IBookRepository
import java.io.File
import java.lang.reflect.Proxy
import kotlinx.coroutines.flow.MutableSharedFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BookLoadingActivityTest {

    @Test
    fun aCloudBookIsFetchedThenHandedOnAndThePageCloses() {
        val file = File.createTempFile("book", ".epub").apply { writeText("x") }
        // The extra buffer lets tryEmit in downloadBook succeed without suspending while a
        // collector is still busy.
        val updates = MutableSharedFlow<Book>(extraBufferCapacity = 4)
        val downloads = mutableListOf<String>()
        // Only the three calls the page makes are answered.
        val repository = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IBookRepository::class.java)) { _, method, args ->
            when (method.name) {
                "getBookById" -> Book(BookType.NORMAL, args[0] as String, "Dune")
                "getUpdateBookFlow" -> updates
                "downloadBook" -> {
                    // Records which id was asked for; the test expects exactly one download of
                    // "b1".
                    downloads.add(args[0] as String)
                    // The update for "other" is emitted first, so a page that took the first
                    // update would hand on the wrong book.
                    updates.tryEmit(Book(BookType.NORMAL, "other", "Other", localFilePath = file.path))
                    updates.tryEmit(Book(BookType.NORMAL, "b1", "Dune", localFilePath = file.path))
                }
                else -> throw UnsupportedOperationException(method.name)
            }
        } as IBookRepository
        // Registered before the activity is built, so the page finds the proxy when it looks the
        // repository up.
        ServiceLocator.register(IBookRepository::class.java, repository)

        var loaded: Book? = null
        val route = BookLoadingActivity.createRoute("b1") { loaded = it }
        // The route's destination args become the intent's extras, as the page would receive them.
        val intent = Intent(RuntimeEnvironment.getApplication(), route.targetActivity).putExtras(route.destinationArgs!!)
        val activity = Robolectric.buildActivity(BookLoadingActivity::class.java, intent).setup().get()
        // Runs the queued main-thread work, so the download, the update and the hand-off have
        // happened before the checks.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(listOf("b1"), downloads)
        assertEquals(file.path, loaded?.localFilePath)
        assertEquals("b1", loaded?.bookId)
        // The page finishes itself once it has handed the book on.
        assertTrue(activity.isFinishing)
    }
}
