package app.reader.repository

import android.content.Context
import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil

/** The reader's notes and underlines of the open book, kept by the host app. */
interface HighlightRepository {
    val highlightsFlow: StateFlow<List<Highlight>>
    val isLoggedIn: Boolean

    /** Resolves a note's parsed CFI to the locator it is drawn at. */
    fun interface LocatorProvider {
        fun toLocator(parsedCfi: CFIUtil.ParsedCfi): Locator?
    }

    fun setNoteProvider(provider: LocatorProvider?)
    suspend fun syncGetLocalHighlightList(): List<Highlight>
    fun syncHighlightList()
    fun loadLocalHighlightList()
    fun guestLogin(context: Context, actionAfterLoggedIn: () -> Unit)
    fun addHighlight(highlight: Highlight)
    fun updateHighlight(highlight: Highlight)
    fun mergeHighlight(addHighlight: Highlight, deletedHighlightList: List<Highlight>)
    fun deleteHighlight(highlight: Highlight)
    fun generateHighlightId(style: HighlightStyle): String
}
