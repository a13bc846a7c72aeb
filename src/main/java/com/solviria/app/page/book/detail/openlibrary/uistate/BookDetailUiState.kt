package com.solviria.app.page.book.detail.openlibrary.uistate

/** A store book's detail page: where adding it to the shelf stands. */
data class BookDetailUiState(val addState: AddState = AddState.NOT_ADDED) {

    enum class AddState {
        NOT_ADDED,
        ADDING_TO_BOOKSHELF,
        ADDED_CONVERT_SUCCESS,
        ADD_FAILED,
    }
}
