package com.solviria.app.page.book.loading

import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.service.ServiceLocator
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.IBookRepository
import java.io.File
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onSubscription
import kotlinx.coroutines.launch
import navigation.ComposeRoute
import navigation.NavigationRequest

/**
 * Shows while a shelf book's file is fetched; once the file is on the device the page closes and
 * hands the book to the callback its route was made with.
 */
class BookLoadingActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_BOOK_ID = "book_id"

        // A callback can't travel in an Intent; the latest route's is kept for its book.
        private var pending: Pair<String, (Book) -> Unit>? = null

        fun createRoute(bookId: String, onLoaded: (Book) -> Unit): ComposeRoute {
            pending = bookId to onLoaded
            return NavigationRequest(BookLoadingActivity::class.java, Bundle().apply { putString(EXTRA_BOOK_ID, bookId) })
        }

        private fun Book.hasFile(): Boolean = localFilePath.isNotBlank() && File(localFilePath).isFile
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply {
            addView(ProgressBar(context), FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER
            ))
        })
        val bookId = intent.getStringExtra(EXTRA_BOOK_ID).orEmpty()
        val repository = ServiceLocator.get(IBookRepository::class.java)
        lifecycleScope.launch {
            val ready = repository.getBookById(bookId)?.takeIf { it.hasFile() }
                ?: repository.getUpdateBookFlow()
                    .onSubscription { repository.downloadBook(bookId) }
                    .filter { it.bookId == bookId && it.hasFile() }
                    .first()
            val callback = pending?.takeIf { it.first == bookId }?.second
            pending = null
            finish()
            callback?.invoke(ready)
        }
    }
}
