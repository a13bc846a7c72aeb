/*
 * Checks TableLayout and TableColumn on a two-row table: building the cell grid with a rowspan and
 * a colspan, laying the table out to a width, finding the link in the cell under a point, and
 * wrapping cell text by measured width. The layout's column widths and row heights give the cell
 * edges that findLinkAt is tested against.
 */
package com.solviria.reader.nativ

import android.graphics.Paint
import com.solviria.reader.nativ.css.table.TableCell
import com.solviria.reader.nativ.css.table.TableLayout
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.column.TableColumn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import tablelayout.LinkHit

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TableLayoutTest {

    private val link = LinkHit("#note1")
    private val spanning = TableCell("A", lines = listOf("A"), rowspan = 2)
    /**
     * Row 0 is A (spanning two rows), B and C; row 1 has only D, spanning two columns and carrying
     * the link.
     */
    private val table = TableLayout.LogicalTable(
        listOf(
            TableLayout.LogicalRow(listOf(spanning, TableCell("B", listOf("B")), TableCell("C", listOf("C")))),
            TableLayout.LogicalRow(listOf(TableCell("D", listOf("D"), colspan = 2, link = link))),
        ),
    )

    @Test
    fun laysOutATableWithSpansAndFindsTheLinkUnderAPoint() {
        // buildGrid places cells by row and column; a slot held by a span from above is null in
        // the lower row, and the next cell of that row moves right of it.
        val grid = TableLayout.buildGrid(table)
        // The rowspan holds column 0 of row 1, so D lands in columns 1-2.
        assertSame(spanning, grid[0][0])
        assertNull(grid[1][0])
        assertEquals("D", grid[1][1]!!.text)

        // Three columns share the full 300 px width.
        val layout = TableLayout.layoutTable(table, 300f, 20f)
        assertEquals(3, layout.columnWidths.size)
        assertEquals(300f, layout.totalWidth, 0.01f)
        assertTrue(layout.rowHeights.all { it.height >= 34.4f })

        // With the table's top at 0, row 0's height is row 1's top and column 0's width is column
        // 1's left, so the point just past both falls inside D.
        val rowTop1 = layout.rowHeights[0].height
        val colLeft1 = layout.columnWidths[0].width
        assertSame(link, TableColumn.findLinkAt(layout, 0f, 300f, colLeft1 + 1f, rowTop1 + 1f))
        // x = 1 in row 1 lies in column 0, which A holds from the row above and which has no link.
        assertNull(TableColumn.findLinkAt(layout, 0f, 300f, 1f, rowTop1 + 1f))
        // y = −1 is above the table, so no cell is hit.
        assertNull(TableColumn.findLinkAt(layout, 0f, 300f, colLeft1 + 1f, -1f))
    }

    @Test
    fun wrapsCellTextByMeasuredWidth() {
        val paint = Paint().apply { textSize = 20f }
        val text = "表格中的文字按宽度折行"
        // One pixel more than the width of three characters, so three of these characters fit on a
        // line.
        val max = paint.measureText("表格中") + 1f
        val lines = TableColumn.wrapToWidth(text, paint, max)
        assertEquals(text, lines.joinToString(""))
        assertTrue(lines.all { paint.measureText(it) <= max })
        assertEquals(listOf("表格中", "的文字", "按宽度", "折行"), lines)
        // A width that fits nothing still advances one char a line; a non-positive one keeps the text.
        assertEquals(text.length, TableColumn.wrapToWidth(text, paint, 1f).size)
        assertEquals(listOf(text), TableColumn.wrapToWidth(text, paint, 0f))
    }
}
