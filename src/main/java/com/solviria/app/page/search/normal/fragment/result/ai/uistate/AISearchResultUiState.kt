package com.solviria.app.page.search.normal.fragment.result.ai.uistate

import adapter.ViewTypeItem
import android.content.Context
import com.solviria.app.data.model.domain.search.ai.AiQueryResultData
import com.solviria.app.data.repository.search.handler.search.strategy.SearchKey
import dialog.TextValue
import image.CoverImage
import lh.BookCover

/**
 * Rows of the AI search result list. Every parameter has a default, so each row class has the
 * no-argument constructor the adapter's type registration instantiates.
 */
sealed class AISearchResultUiState(private val type: AISearchResultType) : ViewTypeItem {
    override fun viewType(): Int = type.value

    data class Overall(val text: TextValue = TextValue.Text("")) : AISearchResultUiState(AISearchResultType.OVERALL)

    data class Book(
        val bookId: String = "",
        val title: TextValue = TextValue.Text(""),
        val author: TextValue = TextValue.Text(""),
        val cover: BookCover = BookCover(),
        val onClick: (Book) -> Unit = {},
    ) : AISearchResultUiState(AISearchResultType.BOOK_INFO) {
        fun click() = onClick(this)
    }

    data class Header(val id: String = "", val text: TextValue = TextValue.Text("")) :
        AISearchResultUiState(AISearchResultType.GROUP_HEADER)

    data class Suggestion(
        val text: TextValue = TextValue.Text(""),
        val onClick: (Suggestion) -> Unit = {},
    ) : AISearchResultUiState(AISearchResultType.SUGGESTION) {
        fun click() = onClick(this)
    }
}

/** Which of the result page's layouts shows: loading, content, empty or error. */
data class SearchResultState(
    val loadingVisible: Boolean = false,
    val contentVisible: Boolean = false,
    val emptyVisible: Boolean = false,
    val errorVisible: Boolean = false,
)

/** The AI's thinking text: a chunk to append, or the whole text to show instead. */
sealed class ProcessEvent {
    data class Append(val chunk: String) : ProcessEvent()
    data class Text(val text: String) : ProcessEvent()
}

fun createTextEvent(text: String): ProcessEvent = ProcessEvent.Text(text)

fun AiQueryResultData.toResultItem(cover: String, onClick: (AISearchResultUiState.Book) -> Unit) =
    AISearchResultUiState.Book(
        bookId = bookId,
        title = TextValue.Text(title),
        author = TextValue.Text(author),
        cover = BookCover(cover = CoverImage.CoverUrl(cover)),
        onClick = onClick,
    )

fun AISearchResultUiState.Book.toSearchKey(context: Context) = SearchKey.AdvanceSearchKey(
    aiBookUuid = bookId,
    title = title.resolve(context).toString(),
    author = author.resolve(context).toString(),
)
