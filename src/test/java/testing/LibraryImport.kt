package testing

import android.net.Uri
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.enums.LoginType
import com.solviria.app.data.repository.book.IBookRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import testing.AppOnBackend.awaitOnMain
import testing.AppOnBackend.container
import java.io.File

/** The running app's shelf: the guest its start signs in, and books imported as the home page imports them. */
object LibraryImport {
    /** The guest, once the login handler has opened the guest's database. */
    fun signedInGuest() = awaitOnMain {
        container().userRepository.getLoginInfo().takeIf {
            it.loginType == LoginType.GUEST && it.userId.isNotEmpty() && container().accountManager.readerUserIdFlow.value == it.userId
        }
    }.also {
        // The shelf reloads from the newly opened database meanwhile (no signal of its own).
        AppOnBackend.pollOnMain(1_500) { null }
    }

    fun shelf(): List<Book> = container().bookRepository.getAllDisplayBookListWrapperFlow().value.books

    /** Imports [file] (its metadata, then the user-import params); the book once it is on the shelf. */
    fun import(file: File): Book = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val books = container().bookRepository
        val uri = Uri.fromFile(file)
        val metadata = books.getUriMetadata(uri)
        assertTrue(books.checkSupportedFileType(metadata))
        books.importBooks(context, listOf(IBookRepository.ImportBookParams.createUserImportParams(context, uri, metadata)), false)
        awaitOnMain { shelf().firstOrNull { it.title == file.nameWithoutExtension }?.takeIf { books.getBookById(it.bookId) != null } }
    }
}
