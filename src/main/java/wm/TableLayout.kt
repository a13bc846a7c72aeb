package wm

import com.solviria.reader.nativ.css.table.TableCell
import com.solviria.reader.nativ.css.table.TableMode
import com.solviria.reader.nativ.css.table.TableSection

/** The result of laying out a table: column widths and row heights in px. */
data class TableLayout(
    val mode: TableMode,
    val columnWidths: List<ColumnWidth>,
    val rowHeights: List<RowHeight>,
    val totalWidth: Float,
    val totalHeight: Float,
    val needsScroll: Boolean,
    val caption: String? = null,
)

data class ColumnWidth(val width: Float)

data class RowHeight(
    val height: Float,
    val cells: List<TableCell>,
    val originalRowIndex: Int,
    val isHeaderRow: Boolean,
    val sectionType: TableSection,
)
