/*
 * Keeps example books as a single JSON array under one key of their own preferences file. Each
 * public method holds the mutex across a read-modify-write of the whole list, so concurrent
 * coroutines on this instance don't lose each other's changes. The per-book updates go through
 * change, which reports whether the book existed. Book sources are written as their string value
 * by the local adapter.
 */
package com.solviria.app.data.datasource.local.book.example

import android.content.Context
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.pref.BookPref
import com.solviria.data.model.book.BookSource
import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The shelf's example books, kept as one JSON list in shared preferences. */
class BookPrefLocalSource(context: Context) : BookPrefDataSource {
    private val prefs = context.getSharedPreferences("example_books", Context.MODE_PRIVATE)
    /**
     * Serializes the list's read-modify-write cycles; it guards only this instance.
     */
    private val mutex = Mutex()
    /**
     * BookSourceAdapter is added ahead of the shared instance's factories, so BookSource fields
     * use it.
     */
    private val adapter = MoshiProvider.moshi.newBuilder().add(BookSourceAdapter).build()
        .adapter<List<BookPref>>(Types.newParameterizedType(List::class.java, BookPref::class.java))

    /** A book source is kept as its [BookSource.value]. */
    private object BookSourceAdapter {
        @ToJson fun toJson(source: BookSource): String = source.value
        @FromJson fun fromJson(value: String): BookSource = BookSource.fromValue(value)
    }

    /**
     * A missing key or unreadable JSON gives an empty list, which the next write then replaces.
     */
    private fun read(): List<BookPref> =
        prefs.getString(KEY_BOOKS, null)?.let { runCatching { adapter.fromJson(it) }.getOrNull() }.orEmpty()

    /**
     * apply updates the in-memory preferences at once and writes to disk in the background, so the
     * next read already sees the list.
     */
    private fun write(list: List<BookPref>) = prefs.edit().putString(KEY_BOOKS, adapter.toJson(list)).apply()

    /** Changes the stored book [bookId]; false when there is none. */
    private suspend fun change(bookId: String, transform: (BookPref) -> BookPref): Boolean = mutex.withLock {
        val list = read()
        // An unknown id writes nothing.
        if (list.none { it.bookId == bookId }) return false
        write(list.map { if (it.bookId == bookId) transform(it) else it })
        true
    }

    override suspend fun getAllBookPrefs(): List<BookPref> = mutex.withLock { read() }

    /** Example books taken into the shelf (or deleted) leave the example list. */
    override suspend fun importExampleBooks(exampleBooks: List<String>) = mutex.withLock {
        // Ids not in the stored list are ignored; an empty argument rewrites the list unchanged.
        write(read().filterNot { it.bookId in exampleBooks })
    }

    override suspend fun upsertAll(list: List<BookPref>) = mutex.withLock {
        val byId = list.associateBy { it.bookId }
        val kept = read()
        // Stored entries with an incoming id are replaced in place and new ids appended in input
        // order: stored [a, b] with input [b', c] gives [a, b', c]. With duplicate ids in the
        // input, the last one replaces a stored entry, but every duplicate of a new id is
        // appended.
        write(kept.map { byId[it.bookId] ?: it } + list.filter { new -> kept.none { it.bookId == new.bookId } })
    }

    override suspend fun updateInfo(bookId: String, newTitle: String, newAuthor: String, updatedAtMillis: Long): Boolean =
        change(bookId) { it.copy(title = newTitle, author = newAuthor, updatedAt = updatedAtMillis) }

    override suspend fun updateGroup(bookId: String, groupId: Int?, updatedAtMillis: Long): Boolean =
        change(bookId) { it.copy(groupId = groupId, updatedAt = updatedAtMillis) }

    override suspend fun updatePin(bookId: String, pinned: Boolean, pinTime: Long, updatedAtMillis: Long): Boolean =
        change(bookId) { it.copy(pinned = pinned, pinTime = pinTime, updatedAt = updatedAtMillis) }

    /**
     * Removing the key makes the next read an empty list.
     */
    override suspend fun deleteAll() = mutex.withLock { prefs.edit().remove(KEY_BOOKS).apply() }

    private companion object {
        const val KEY_BOOKS = "books"
    }
}
