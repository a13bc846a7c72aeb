/*
 * Maps each book source to a dialog row and back, keeping id, name and enabled flag; a row's click
 * hands its own state to the handler.
 */
package searchrecommend

import android.content.Context
import com.solviria.app.data.model.domain.search.BookSourceInfo
import dialog.TextValue

/** One book source in the source setting dialog. */
data class BookSourceUiState(
    val sourceId: String,
    val name: TextValue,
    val isSelected: Boolean,
    private val onClickAction: (BookSourceUiState) -> Unit = {}
) {
    fun invokeClickAction() = onClickAction(this)
}

fun BookSourceInfo.BookSource.toUiState(onClickAction: (BookSourceUiState) -> Unit) =
    BookSourceUiState(id, TextValue.Text(name), enable, onClickAction)

/**
 * The name is resolved through the context into plain text, and the row's selection becomes the
 * source's enable flag.
 */
fun BookSourceUiState.toBookSource(context: Context) =
    BookSourceInfo.BookSource(id = sourceId, name = name.resolve(context).toString(), enable = isSelected)
