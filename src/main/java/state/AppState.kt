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
}
