/*
 * Types of a logical table: section, column alignment and layout-mode enums, the cell data, and a
 * check for cells that span columns.
 */
package com.solviria.reader.nativ.css.table

import tablelayout.LinkHit

enum class TableSection { THEAD, TBODY, TFOOT }

enum class ColAlignment { LEFT, CENTER, RIGHT }

enum class TableMode { AUTO, FIXED }

/** One table cell; [lines] are its pre-split lines (empty: [text] is one paragraph). */
data class TableCell(
    val text: String,
    val lines: List<String> = emptyList(),
    val colspan: Int = 1,
    val rowspan: Int = 1,
    val isHeader: Boolean = false,
    val alignment: ColAlignment = ColAlignment.LEFT,
    val link: LinkHit? = null,
    val nestedTable: TableLayout.LogicalTable? = null,
)

object TableLayoutRules {
    /**
     * True when any cell of any row spans two or more columns; a table with no rows or cells gives
     * false.
     */
    fun hasColspan(table: TableLayout.LogicalTable): Boolean =
        table.rows.any { row -> row.cells.any { it.colspan > 1 } }
}
