/*
 * Lists the books that hold the account's notes and opens a book's notes on tap. Each resume
 * fetches the books from the note remote data source and keeps only those with at least one entry.
 * Blank titles are filled from the local book repository, and the list goes to a plain adapter,
 * with the empty view shown when nothing is left. The adapter keeps only the latest list.
 */
package com.solviria.app.page.note

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.readify.app.cn.R
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.enums.BookStatus
import com.solviria.app.data.model.mapper.toBookWithNote
import com.solviria.app.di.AppContainer
import image.CoverImage
import kotlinx.coroutines.launch
import lh.BookCover
import navigation.NavigationRequest

/** My reading notes: the books that hold the account's notes; a book opens its notes. */
class ReadNoteActivity : AppCompatActivity() {

    companion object {
        fun createIntent(): NavigationRequest = NavigationRequest(ReadNoteActivity::class.java)
    }

    /**
     * A tap opens that book's note list, passing its id, its title, whether its status is deleted,
     * and its cover.
     */
    private val adapter = NotebookAdapter { book ->
        startActivity(
            OutNoteListActivity.createIntent(
                this, book.bookId, book.title, book.status == BookStatus.DELETED, BookCover(CoverImage.CoverUrl(book.cover)),
            )
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_read_note)
        findViewById<RecyclerView>(R.id.notebookList).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ReadNoteActivity.adapter
        }
    }

    override fun onResume() {
        super.onResume()
        // Read again on each return, so notes written meanwhile are counted.
        lifecycleScope.launch {
            val container = BaseApp.getInstance().getAppContainer() as AppContainer
            // A failed fetch is treated like an empty one: the list is cleared and the empty view
            // shows.
            val books = (container.noteRemoteDataSource().getBooksWithNotes() as? Result.Success)?.data.orEmpty()
                .map { it.toBookWithNote() }.filter { it.totalCount > 0 }
                // A book the server lacks is named by the shelf's copy.
                .map { b -> if (b.title.isNotBlank()) b else b.copy(title = container.bookRepository.getBookById(b.bookId)?.title.orEmpty()) }
            adapter.submit(books)
            findViewById<View>(R.id.notebookEmpty).visibility = if (books.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Adapter over the platform's two-line rows: the title on the first line, the note and
     * underline counts on the second.
     */
    private class NotebookAdapter(private val onOpen: (BookWithNote) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var books: List<BookWithNote> = emptyList()

        fun submit(list: List<BookWithNote>) {
            books = list
            // The whole list is rebound on each submit, which fits a single list reloaded once per
            // resume.
            notifyDataSetChanged()
        }

        override fun getItemCount(): Int = books.size

        /**
         * The holder keeps no state of its own, since onBindViewHolder looks up the text views on
         * each bind.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false),
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val book = books[position]
            val view = holder.itemView
            view.findViewById<TextView>(android.R.id.text1).text = book.title
            view.findViewById<TextView>(android.R.id.text2).text =
                view.context.getString(R.string.str_notebook_counts, book.noteCount, book.underlineCount)
            // The listener is set again on each bind, so a recycled row always opens the book it
            // now shows.
            view.setOnClickListener { onOpen(book) }
        }
    }
}
