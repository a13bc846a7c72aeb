/*
 * Drives a recommended book's detail page. The caller sets the RecommendBookInfo, loadDetail
 * publishes it, and both the add and the read buttons go through one add step. The first
 * successful add stores the shelf Book, so later taps reuse it without another request. One
 * AddState is copied to both buttons' LiveData, and the loading flag is off only while an add
 * runs.
 */
package com.solviria.app.page.category.recommend

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.uistate.HomeRecommendBookUiState
import com.readify.app.cn.R
import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.model.domain.book.RecommendBookInfo
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor2
import com.solviria.app.page.book.detail.openlibrary.uistate.BookDetailUiState.AddState
import kotlinx.coroutines.launch

/** A recommended book's page: adds the book to the shelf, and reading adds it first if needed. */
class BookRecommendDetailViewModel(
    private val bookRepository: IBookRepository,
    private val readerModuleAccessor: ReaderModuleAccessor2,
) : BaseViewModel() {

    /**
     * loadDetail and the first add do nothing while this is null.
     */
    private var recommendBook: RecommendBookInfo? = null
    /**
     * Set only after a successful add; later adds and reads then use it directly.
     */
    private var shelfBook: Book? = null

    private val _bookDetailState = MutableLiveData<HomeRecommendBookUiState>()
    val bookDetailState: LiveData<HomeRecommendBookUiState> = _bookDetailState

    private val _addState = MutableLiveData(AddState.NOT_ADDED)
    val addState: LiveData<AddState> = _addState

    private val _startReadingState = MutableLiveData(AddState.NOT_ADDED)
    val startReadingState: LiveData<AddState> = _startReadingState

    private val _loadingEnabled = MutableLiveData(true)
    val loadingEnabled: LiveData<Boolean> = _loadingEnabled

    fun setRecommendBook(book: RecommendBookInfo?) {
        recommendBook = book
    }

    fun loadDetail() {
        recommendBook?.let { _bookDetailState.value = HomeRecommendBookUiState(it) }
    }

    fun addToShelf() = addThen { }

    /**
     * Opens the reader with the shelf copy's bookId. When the book is not yet on the shelf, the
     * add runs first.
     */
    fun startReading() = addThen { book ->
        readerModuleAccessor.openReader(this, ReaderModuleAccessor2.ReaderOpenRequest(book.bookId, true))
    }

    /** Adds the book once; a book already added goes straight to [then]. */
    private fun addThen(then: (Book) -> Unit) {
        // Returning then(it) ends the method with the stored book, without a request or any state
        // change.
        shelfBook?.let { return then(it) }
        val info = recommendBook ?: return
        setAddState(AddState.ADDING_TO_BOOKSHELF)
        viewModelScope.launch {
            val result = bookRepository.addClassicLibraryBookToBookshelf(info)
            if (result is Result.Success) {
                shelfBook = result.data
                setAddState(AddState.ADDED_CONVERT_SUCCESS)
                then(result.data)
            } else {
                // Any result other than Success counts as a failure and shows the network error
                // toast. shelfBook stays null, so a later tap starts a new add.
                setAddState(AddState.ADD_FAILED)
                showToast(R.string.str_network_error)
            }
        }
    }

    private fun setAddState(state: AddState) {
        _addState.value = state
        _startReadingState.value = state
        // For example, ADDING_TO_BOOKSHELF sets this to false, and ADDED_CONVERT_SUCCESS or
        // ADD_FAILED set it back to true.
        _loadingEnabled.value = state != AddState.ADDING_TO_BOOKSHELF
    }
}
