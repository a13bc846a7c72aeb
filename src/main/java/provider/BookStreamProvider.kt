package provider

import android.os.ParcelFileDescriptor
import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.InputStream

/** Where the native engine reads a book's bytes from (e.g. a file on this device). */
interface BookStreamProvider {
    /** A new stream over the book's bytes; the caller closes it. */
    fun open(book: Book): InputStream

    /** A read-only descriptor of the book's file, or null when it has none. */
    fun openParcelFileDescriptor(book: Book): ParcelFileDescriptor?
}
