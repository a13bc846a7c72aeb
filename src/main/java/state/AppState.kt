package state

import com.solviria.reader.nativ.css.override.Theme
import wm.TableLayout

/** Reader-wide state the native text engine reads while drawing. */
object AppState {

    /** Looks up the layout of table [tableIdx] of chapter [chapterIndex]. */
    fun interface TableLayoutProvider {
        fun layoutAt(chapterIndex: Int, tableIdx: Int): TableLayout?
    }

    var theme: Theme = Theme.LIGHT
    var tableLayoutProvider: TableLayoutProvider? = null
}
