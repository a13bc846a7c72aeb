/*
 * Keeps search histories as JSON array strings in one SharedPreferences file. Each book has its
 * own key ("book_" plus the id), and the shelf has one shared key. Every public method passes
 * through to read or write.
 */
package com.solviria.app.data.preference.searchcontent

import android.content.Context
import org.json.JSONArray

/** Search history: per book (search in a book's text) and on the shelf. */
interface ISearchContentPreference {
    suspend fun getSearchHistory(bookId: String): List<String>
    suspend fun saveSearchHistory(bookId: String, data: List<String>)
    suspend fun getShelveSearchHistory(): List<String>
    suspend fun saveShelveSearchHistory(data: List<String>)
}

class SearchContentPreference(context: Context) : ISearchContentPreference {
    private val prefs = context.getSharedPreferences("search_content", Context.MODE_PRIVATE)

    override suspend fun getSearchHistory(bookId: String) = read(BOOK_PREFIX + bookId)

    override suspend fun saveSearchHistory(bookId: String, data: List<String>) = write(BOOK_PREFIX + bookId, data)

    override suspend fun getShelveSearchHistory() = read(SHELVE_KEY)

    override suspend fun saveShelveSearchHistory(data: List<String>) = write(SHELVE_KEY, data)

    private fun read(key: String): List<String> {
        // A missing key returns an empty list before any parsing. A stored string that is not a
        // JSON array makes the JSONArray constructor throw.
        val array = JSONArray(prefs.getString(key, null) ?: return emptyList())
        return List(array.length()) { array.getString(it) }
    }

    private fun write(key: String, data: List<String>) {
        // The whole list replaces the previous value. apply() writes in the background, so the
        // call returns before the disk write ends.
        prefs.edit().putString(key, JSONArray(data).toString()).apply()
    }

    private companion object {
        const val BOOK_PREFIX = "book_"
        const val SHELVE_KEY = "shelve"
    }
}
