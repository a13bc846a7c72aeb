/*
 * Holds a book's id with its title, author and added text as strings.
 */
package app.uistate

data class ShowBookInfoEditDialogUiState(
    val bookId: String,
    val title: String,
    val author: String,
    val added: String
)
