/*
 * Filters the repository's displayable books by a keyword and publishes the matches and the stored
 * search history as LiveData. loadGroup sets the group scope and loads the history, and
 * onSearchTextChanged keeps the text that onSearch later trims and reads. Each search runs in
 * viewModelScope: it shows matches through showResults, then moves the keyword to the front of the
 * stored history, saves it and republishes it through showHistory, whose rows can rerun a search
 * or delete themselves.
 */
package com.solviria.app.page.search.shelve

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.search.recommend.SearchRecommendItem
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import dialog.TextValue
import kotlinx.coroutines.launch
import paywall.PaywallViewModel
import util.holder.ConsumableHolder

/**
 * Searches the books on the shelf (or in one group) by title and author, and keeps the shelf's
 * search history, newest first.
 */
class SearchShelveBooksViewModel(
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
) : BaseViewModel() {

    /**
     * Stays null until loadGroup runs, and while it is null onSearch matches books of every group.
     */
    private var groupId: Int? = null
    private var text = ""

    val searchResults = MutableLiveData<List<PaywallViewModel>>(emptyList())
    val searchHistory = MutableLiveData<List<SearchRecommendItem.RecordUiState>>(emptyList())
    val resultVisible = MutableLiveData(false)
    val resultCount = MutableLiveData(0)
    val resultCountVisible = MutableLiveData(false)
    val emptyViewVisible = MutableLiveData(false)
    val progressVisible = MutableLiveData(false)
    val clearVisible = MutableLiveData<String?>(null)
    /**
     * Written only when the code changes the input itself, that is by onClean and by a history
     * row's click.
     */
    val searchText = MutableLiveData<ConsumableHolder<String>>()

    /** A null group searches the whole shelf. */
    fun loadGroup(groupId: Int?) {
        this.groupId = groupId
        viewModelScope.launch { showHistory(bookRepository.getShelveSearchHistory()) }
    }

    fun onSearchTextChanged(s: CharSequence?) {
        text = s?.toString().orEmpty()
        clearVisible.value = text
        // Blank text hides the result area with showResults(null) instead of showing the empty
        // message; other text waits for onSearch.
        if (text.isBlank()) showResults(null)
    }

    fun onSearch() {
        val keyword = text.trim()
        if (keyword.isEmpty()) return
        progressVisible.value = true
        viewModelScope.launch {
            // Case-insensitive substring match on title or author, so the keyword "tol" matches
            // the author "Tolstoy".
            val found = bookRepository.getAllDisplayBookList().filter { book ->
                (groupId == null || book.groupId == groupId) &&
                    (book.title.contains(keyword, true) || book.author.contains(keyword, true))
            }
            progressVisible.value = false
            showResults(found)
            // Puts the keyword first, drops its older copy and keeps ten entries, so stored [a, b,
            // c] with keyword b is saved as [b, a, c].
            val history = (listOf(keyword) + bookRepository.getShelveSearchHistory().filter { it != keyword })
                .take(MAX_HISTORY)
            bookRepository.saveShelveSearchHistory(history)
            showHistory(history)
        }
    }

    fun onClean() {
        searchText.value = ConsumableHolder("")
        onSearchTextChanged("")
    }

    fun onHistoryClean() {
        viewModelScope.launch {
            bookRepository.saveShelveSearchHistory(emptyList())
            showHistory(emptyList())
        }
    }

    /** Null hides the result area; an empty list shows the empty message. */
    private fun showResults(books: List<Book>?) {
        searchResults.value = books.orEmpty().map { book ->
            PaywallViewModel(TextValue.Text(book.title), TextValue.Text(book.author)) {
                readerModuleAccessor.openReader(this, ReaderModuleAccessor2.ReaderOpenRequest(book.bookId, true))
            }
        }
        resultCount.value = books?.size ?: 0
        resultVisible.value = !books.isNullOrEmpty()
        resultCountVisible.value = !books.isNullOrEmpty()
        // Only an empty non-null list shows the empty view; null hides both the list and the empty
        // view.
        emptyViewVisible.value = books != null && books.isEmpty()
    }

    private fun showHistory(history: List<String>) {
        // A row click fills the field, sets the text and searches at once, which also moves that
        // keyword to the front of the history.
        searchHistory.value = history.map { keyword ->
            SearchRecommendItem.RecordUiState(
                TextValue.Text(keyword),
                onClickItemAction = {
                    searchText.value = ConsumableHolder(keyword)
                    onSearchTextChanged(keyword)
                    onSearch()
                },
                onClickDeleteAction = { removeHistory(keyword) },
            )
        }
    }

    private fun removeHistory(keyword: String) {
        viewModelScope.launch {
            // Filters the stored history rather than the shown one, dropping every copy of the
            // keyword.
            val history = bookRepository.getShelveSearchHistory().filter { it != keyword }
            bookRepository.saveShelveSearchHistory(history)
            showHistory(history)
        }
    }

    private companion object {
        const val MAX_HISTORY = 10
    }
}
