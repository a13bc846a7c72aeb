package textbook

import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Error
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.resource.Resource

/** One chapter of a TXT book: its title and char range in the decoded text. */
data class TxtChunk(
    val title: String?,
    val startOffset: Long,
    val endOffset: Long,
    val isPreface: Boolean = false,
    val isGeneratedWithoutPattern: Boolean = false,
    val wordCount: Int = 0,
)

/** A decoded TXT book split into chapters. */
class TxtDocument(
    val text: String,
    val chunks: List<TxtChunk>,
    val identifier: String? = null,
    val title: String? = null,
    val author: String? = null,
    val language: String? = null,
) {
    val totalWordCount: Long get() = chunks.sumOf { it.wordCount.toLong() }

    fun chunkText(index: Int): String = chunks[index].let { text.substring(it.startOffset.toInt(), it.endOffset.toInt()) }
}

/** Opens a TXT resource as a [TxtDocument]. */
interface TxtFactory<T : TxtDocument> {
    suspend fun create(resource: Resource): Try<T, Error>
}

/** Gives a publication's services the TXT document it was built from. */
class TxtBookService(val txt: TxtDocument) : Publication.Service {
    companion object {
        fun createFactory(txt: TxtDocument): (Publication.Service.Context) -> TxtBookService = { TxtBookService(txt) }
    }
}

