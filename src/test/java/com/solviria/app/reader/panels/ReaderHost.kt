package com.solviria.app.reader.panels

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.solviria.app.core.utils.ActivityRegistry
import com.solviria.app.core.utils.ParcelUtils
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.BookType
import com.solviria.app.moduleaccessor.reader.IReaderModuleAccessor
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.page.ReaderActivity
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.page.ReaderViewModel
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import testing.AppOnBackend

/**
 * The reader as the panels reach it: its activity, fragment manager and view model. The reader page
 * does not come up in tests yet, so a book is opened as the library opens it and loaded into the
 * reader's view model as the page's activity does, without the page.
 */
class ReaderHost {
    private val controller = Robolectric.buildActivity(ReaderActivity::class.java).setup()
    val reader: ReaderActivity = controller.get()
    val viewModel: ReaderViewModel = ViewModelProvider(reader)[ReaderViewModel::class.java]
    private var bookPath: String? = null

    fun openBook(text: String): String {
        val c = AppOnBackend.container()
        testing.LibraryImport.signedInGuest() // the guest's shelf, which the book joins (a shelf loaded before the sign-in is replaced)
        val file = File.createTempFile("book", ".txt").apply { writeText(text) }
        bookPath = file.path
        runBlocking { c.bookRepository.addDbBooksAndSync(listOf(Book(BookType.NORMAL, file.name, "Voyage", localFilePath = file.path))) }
        val shelf = Robolectric.buildActivity(Activity::class.java).setup().get()
        ActivityRegistry.register(shelf)
        c.readerModuleAccessor.openReader(shelf, IReaderModuleAccessor.ReaderOpenRequest(file.name))
        val intent = AppOnBackend.awaitOnMain { shadowOf(shelf).nextStartedActivity }
        viewModel.setOpenConfig(ParcelUtils.fromBytes(intent.getByteArrayExtra("key_open_config")!!, OpenConfig::class.java))
        var loaded: Any? = null
        reader.lifecycleScope.launch { loaded = viewModel.loadReaderInitData(intent.data!!) }
        AppOnBackend.awaitOnMain { loaded }
        return file.name
    }

    fun <F : Fragment> show(fragment: F): F {
        reader.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        AppOnBackend.pollOnMain(300) { null }
        return fragment
    }

    /** Closes the reader and its book, so later readers start empty. */
    fun close() {
        controller.pause().stop().destroy()
        AppOnBackend.settle()
        bookPath?.let { ReaderRepository.removeBook(it) }
    }
}
