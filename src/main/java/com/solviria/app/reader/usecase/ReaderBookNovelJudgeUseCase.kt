package com.solviria.app.reader.usecase

import com.solviria.app.reader.utils.BookNovelJudge
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.readium.r2.shared.publication.Link
import reader.session.ReaderInitData

/**
 * Judges whether the open book is a novel (quoted dialogue in a chapter's opening text), once per
 * book, and whether a PDF has a text layer that can be read aloud directly.
 */
class ReaderBookNovelJudgeUseCase(private val bookStateRepositoryProvider: () -> Any?) {

    private val novelState = MutableStateFlow<Boolean?>(null)

    /** null until judged. */
    val isNovelFlow: StateFlow<Boolean?> = novelState.asStateFlow()

    private var judgedBookId: String? = null

    /** Judges from the first chapter of the reading order. */
    suspend fun judge(initData: ReaderInitData, bookId: String?) {
        val first = initData.publication.readingOrder.firstOrNull() ?: return
        judge(initData, first, bookId)
    }

    /** Judges from the start of [link]'s chapter; a book already judged is left as it is. */
    suspend fun judge(initData: ReaderInitData, link: Link, bookId: String?) {
        if (bookId != null && bookId == judgedBookId && novelState.value != null) return
        val locator = initData.publication.locatorFromLink(link) ?: return
        val result = BookNovelJudge.judgeFromChapterStart(initData.publication, locator) ?: return
        judgedBookId = bookId
        novelState.value = result.isNovel
    }

    /** Native books: judges from the first of [tocLinks]. */
    suspend operator fun invoke(initData: ReaderInitData, tocLinks: List<Link>, bookId: String?) {
        val first = tocLinks.firstOrNull() ?: return judge(initData, bookId)
        judge(initData, first, bookId)
    }

    /** True when the PDF at [bookFilePath] has text on its first pages. */
    suspend fun isPdfDirectTtsSupported(bookFilePath: String): Boolean = withContext(Dispatchers.IO) {
        val file = File(bookFilePath)
        if (!file.isFile) return@withContext false
        runCatching {
            Loader.loadPDF(file).use { doc ->
                val stripper = PDFTextStripper().apply { startPage = 1; endPage = minOf(doc.numberOfPages, 3) }
                stripper.getText(doc).isNotBlank()
            }
        }.getOrDefault(false)
    }
}
