package state

import com.solviria.data.db.ReadinDatabase
import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.legado.data.dao.ReadRecordDao
import wm.TableLayout

/** Reader-wide state the native text engine reads while drawing. */
object AppState {

    /** Looks up the layout of table [tableIdx] of chapter [chapterIndex]. */
    fun interface TableLayoutProvider {
        fun layoutAt(chapterIndex: Int, tableIdx: Int): TableLayout?
    }

    var theme: Theme = Theme.LIGHT
    var tableLayoutProvider: TableLayoutProvider? = null

    /** The signed-in user's database, set where it is opened. */
    lateinit var appDb: ReadinDatabase

    val readRecordDao: ReadRecordDao
        get() = appDb.readRecordDao()

    /** The anchors of the open book, filled while its chapters are laid out; null before. */
    @Volatile
    var anchorTable: anchor.AnchorTable? = null

    /** The state itself, as the navigator reaches it. */
    val instance: AppState get() = this

    fun anchorTable(): anchor.AnchorTable? = anchorTable

    /** Whether [href] in chapter [chapterIndex] opens a footnote popup. */
    fun isFootnoteLink(chapterIndex: Int, href: String): Boolean =
        anchorTable?.resolve(chapterIndex, href, com.solviria.reader.nativ.link.LinkType.FootnotePopup) is
            anchor.AnchorTable.Resolution.Footnote

    private val chapters = ChapterRepository()

    /** The opened books' chapter lists. */
    fun chapterRepository(): ChapterRepository = chapters

    @Volatile
    private var detailsToggledListener: ((chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) -> Unit)? = null

    /** Told when a chapter's `<details>` block opens or closes, so the reader lays it out again. */
    fun setCssChangeListener(listener: ((chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) -> Unit)?) {
        detailsToggledListener = listener
    }

    fun notifyDetailsToggled(chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) {
        detailsToggledListener?.invoke(chapterIdx, detailsIdx, defaultOpen)
    }

    /** Drops the closed book's table layouts and anchors. */
    fun clearCssTables() {
        tableLayoutProvider = null
        anchorTable = null
    }
}
