package com.solviria.app.page.book.detail.openlibrary

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.search.SearchBookInfo
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.search.ISearchBooksRepository
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import com.solviria.app.core.base.viewmodel.BaseViewModel
import kotlinx.coroutines.launch

/** An Open Library book's page: the book as its search found it; adds it to the shelf by its Open Library id. */
class BookDetailViewModel(
    private val bookRepository: IBookRepository,
    private val searchBooksRepository: ISearchBooksRepository,
) : BaseViewModel() {
    private val _uiState = MutableLiveData(BookDetailUiState())
    val uiState: LiveData<BookDetailUiState> = _uiState

    var params: BookDetailFragment.Params? = null
        private set

    /** Title, author, cover and description as the search found the book; null once the search no longer holds it. */
    var book: SearchBookInfo? = null
        private set

    fun loadParams(params: BookDetailFragment.Params) {
        this.params = params
        book = searchBooksRepository.getSearchBookInfoByS3Id(params.searchKey, params.openLibraryId)
    }

    /** Adds the book once; a failed add may be tried again. */
    fun addToShelf() {
        val openLibraryId = params?.openLibraryId ?: return
        val state = _uiState.value?.addState
        if (state == AddState.ADDING_TO_BOOKSHELF || state == AddState.ADDED_CONVERT_SUCCESS) return
        _uiState.value = BookDetailUiState(AddState.ADDING_TO_BOOKSHELF)
        viewModelScope.launch {
            val result = bookRepository.addOpenLibraryBookToBookshelf(openLibraryId)
            _uiState.value = BookDetailUiState(
                if (result is Result.Success<*>) AddState.ADDED_CONVERT_SUCCESS else AddState.ADD_FAILED
            )
        }
    }
}
