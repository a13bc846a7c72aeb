/*
 * Draws one table inside a page column and reports which cell link, if any, lies under a touch
 * point. draw finds the stored layout by chapter and tableIdx and builds a cell grid from its
 * rows. It turns column widths, scaled to the column's span, and row heights, left unscaled, into
 * edge arrays, then paints stripes, footer separators, header fills, borders and either wrapped
 * text or a nested table in each cell. ensurePaints fills the theme-keyed paint caches and must
 * run before any of them is read. findLinkAt rebuilds the same edges and grid, shifting y by the
 * caption height that draw reserves.
 */
package com.solviria.reader.nativ.legado.ui.book.read.page.entities.column

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

import androidx.annotation.Keep

import com.solviria.reader.nativ.css.override.Theme
import com.solviria.reader.nativ.css.table.ColAlignment
import com.solviria.reader.nativ.css.table.TableCell
import com.solviria.reader.nativ.css.table.TableLayout
import com.solviria.reader.nativ.css.table.TableSection
import com.solviria.reader.nativ.legado.ui.book.read.page.ContentTextView
import com.solviria.reader.nativ.legado.ui.book.read.page.entities.TextLine
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider

import state.AppState

import palette.ColorPalette

import app.readbook.ReadBookController

import theme.ThemeProvider
import theme.ThemeTokens

import tablelayout.LinkHit
import wm.TableLayout as TableLayoutResult

/**
 * 表格列模型，负责绘制表格以及链接命中测试。
 * [tableIdx] 与所在页的章节索引一起用于查找对应的 [TableLayoutResult]。
 */
@Keep
data class TableColumn(
    override var start: Float,
    override var end: Float,
    val tableIdx: Int
) : BaseColumn {

    /**
     * Defaults to the shared empty line. resolveLayout reads its chapterPosition to decide whether
     * a table exists at all.
     */
    override var textLine: TextLine = TextLine.emptyTextLine

    /** 按主题缓存的画笔，主题变化时重建。 */
    @Transient private var cachedTheme: Theme? = null
    @Transient private var cellTextPaintCache: Paint? = null
    @Transient private var linkTextPaintCache: Paint? = null
    @Transient private var headerTextPaintCache: Paint? = null
    @Transient private var headerBgPaintCache: Paint? = null
    @Transient private var captionPaintCache: Paint? = null
    @Transient private var borderPaintCache: Paint? = null
    @Transient private var stripePaintCache: Paint? = null
    @Transient private var footSeparatorPaintCache: Paint? = null
    @Transient private var nestedCellTextPaintCache: Paint? = null
    @Transient private var nestedHeaderTextPaintCache: Paint? = null

    override fun draw(view: ContentTextView, canvas: Canvas) {
        // A missing layout or a negative chapterPosition on textLine draws nothing.
        val table = resolveLayout(view.textPage.chapterIndex) ?: return
        if (table.columnWidths.isEmpty() || table.rowHeights.isEmpty()) return

        val tokens = ThemeProvider.tokensFor(AppState.theme)
        ensurePaints(view, tokens)

        // Only widths are scaled. If totalWidth is 400 and the column spans 300, scale is 0.75, so
        // columns of 100 and 300 end at start+75 and start+300, while row heights stay as laid
        // out.
        val tableW = (end - start).coerceAtLeast(1f)
        val totalW = table.totalWidth
        val scale = if (totalW > 0f) tableW / totalW else 1f
        val x0 = start
        var yOffset = 0f

        // The caption takes one line of caption-paint height plus 7.2 of gap above the grid.
        // findLinkAt subtracts the same amount, so these two numbers must stay in step.
        table.caption?.takeIf { it.isNotBlank() }?.let { caption ->
            val paint = captionPaintCache!!
            val fm = paint.fontMetrics
            val lineH = fm.descent - fm.ascent
            val baseline = yOffset + lineH - paint.fontMetrics.descent
            val captionW = paint.measureText(caption)
            val captionX = x0 + ((tableW - captionW) / 2f).coerceAtLeast(0f)
            canvas.drawText(caption, captionX, baseline, paint)
            yOffset += lineH + 7.2f
        }

        // The stored rows are rewrapped as logical rows so that buildGrid can place row- and
        // colspans the same way findLinkAt does.
        val logicalRows: List<TableLayout.LogicalRow> = table.rowHeights.map { row ->
            TableLayout.LogicalRow(row.cells, row.isHeaderRow, row.sectionType)
        }
        val logicalTable = TableLayout.LogicalTable(logicalRows)
        val grid = TableLayout.buildGrid(logicalTable)
        val nCols = table.columnWidths.size
        val nRows = table.rowHeights.size

        // rowTops[r] is the top edge of row r, and rowTops[nRows] is the table bottom. With
        // heights 20 and 30 after a 25 caption, the edges are 25, 45 and 75.
        val rowTops = FloatArray(nRows + 1)
        rowTops[0] = yOffset
        for (r in 0 until nRows) rowTops[r + 1] = rowTops[r] + table.rowHeights[r].height

        val colLefts = FloatArray(nCols + 1)
        colLefts[0] = x0
        for (c in 0 until nCols) colLefts[c + 1] = colLefts[c] + table.columnWidths[c].width * scale

        for (r in 0 until nRows) {
            val row = table.rowHeights[r]
            val rTop = rowTops[r]
            val rBot = rowTops[r + 1]

            // Stripes go only on odd original rows that are neither header rows nor THEAD rows, so
            // the banding follows the source row index rather than the position on the page.
            if (TableLayout.isOddRow(row.originalRowIndex) && !row.isHeaderRow &&
                row.sectionType != TableSection.THEAD) {
                var c = 0
                while (c < nCols) {
                    val cell = grid.getOrNull(r)?.getOrNull(c)
                    if (cell == null) { c++; continue }
                    // Stepping c by the clamped colspan fills a spanned cell once. Empty grid
                    // slots advance a single column.
                    val cs = cell.colspan.coerceAtLeast(1).coerceAtMost(nCols - c)
                    val cLeft = colLefts[c]
                    c += cs
                    val cRight = colLefts[c]
                    canvas.drawRect(cLeft, rTop, cRight, rBot, stripePaintCache!!)
                }
            }

            // The thicker line marks the start of a footer section. It is skipped when the footer
            // is the first drawn row, because there is nothing above it to separate.
            if (row.sectionType == TableSection.TFOOT && r > 0) {
                canvas.drawLine(x0, rTop, x0 + tableW, rTop, footSeparatorPaintCache!!)
            }

            for (c in 0 until nCols) {
                val cell = grid.getOrNull(r)?.getOrNull(c) ?: continue
                // Spans are clamped to at least 1 and to the columns or rows left. With 4 columns,
                // a colspan of 5 at c = 2 becomes 2, so colLefts[c + cs] stays within the array.
                val cs = cell.colspan.coerceAtLeast(1).coerceAtMost(nCols - c)
                val rs = cell.rowspan.coerceAtLeast(1).coerceAtMost(nRows - r)
                val cLeft = colLefts[c]
                val cRight = colLefts[c + cs]
                val cTop = rTop
                val cBot = rowTops[r + rs]
                val cw = cRight - cLeft
                val ch = cBot - cTop

                // The header fill is painted before the four border lines so that the lines stay
                // visible on top of it.
                if (cell.isHeader) canvas.drawRect(cLeft, cTop, cRight, cBot, headerBgPaintCache!!)

                canvas.drawLine(cLeft, cTop, cRight, cTop, borderPaintCache!!)
                canvas.drawLine(cLeft, cTop, cLeft, cBot, borderPaintCache!!)
                canvas.drawLine(cLeft, cBot, cRight, cBot, borderPaintCache!!)
                canvas.drawLine(cRight, cTop, cRight, cBot, borderPaintCache!!)

                // A cell holds either a nested table or text, never both.
                val nested = cell.nestedTable
                if (nested != null) {
                    drawNestedTable(canvas, cLeft, cTop, cw, ch, nested)
                } else {
                    drawCellText(canvas, cell, cLeft, cTop, cw, ch)
                }
            }
        }
    }

    /**
     * Wraps each source line to the cell width minus 7.2 of padding on each side. For a 100-wide
     * cell that leaves 85.6.
     */
    private fun drawCellText(
        canvas: Canvas, cell: TableCell,
        cellX: Float, cellY: Float, cellW: Float, cellH: Float
    ) {
        // A link takes precedence over header styling, so a linked header cell is drawn with the
        // underlined link paint.
        val paint = when {
            cell.link != null -> linkTextPaintCache!!
            cell.isHeader -> headerTextPaintCache!!
            else -> cellTextPaintCache!!
        }
        val maxW = (cellW - 14.4f).coerceAtLeast(1f)
        // Pre-split lines are used when present. Otherwise the whole text counts as one line, and
        // wrapToWidth turns an empty text into a single empty line.
        val displayLines = cell.lines.takeIf { it.isNotEmpty() } ?: listOf(cell.text)
        val renderLines = ArrayList<String>(displayLines.size)
        displayLines.forEach { l -> renderLines.addAll(wrapToWidth(l, paint, maxW)) }
        if (renderLines.isEmpty()) return

        val metrics = paint.fontMetrics
        val lineH = metrics.descent - metrics.ascent

        // 多行时自顶部内边距排列，单行时垂直居中
        val baseline = if (renderLines.size > 1) {
            // Line one's baseline sits one line height below the 7.2 top padding. The single-line
            // branch instead centres the text, since ascent is negative and the midpoint minus
            // half of ascent+descent centres the glyph box.
            cellY + 7.2f + lineH - paint.fontMetrics.descent
        } else {
            (cellY + cellY + cellH) / 2f - (paint.ascent() + paint.descent()) / 2f
        }

        // Empty wrapped lines still take up their slot, because i keeps counting.
        renderLines.forEachIndexed { i, line ->
            if (line.isEmpty()) return@forEachIndexed
            val lineW = paint.measureText(line)
            // Centred text has no padding, while left and right alignment keep 7.2 from the edge.
            val lineX = when (cell.alignment) {
                ColAlignment.CENTER -> cellX + (cellW - lineW) / 2f
                ColAlignment.RIGHT -> cellX + cellW - 7.2f - lineW
                else -> cellX + 7.2f
            }
            // 根据行距在 baseline 基础上累加
            canvas.drawText(line, lineX, i * lineH + baseline, paint)
        }
    }

    /**
     * Lays out the nested table every time it is drawn, using the inner width and the nested
     * font's measure. Rows are clipped at the parent cell's bottom padding.
     */
    private fun drawNestedTable(
        canvas: Canvas, cellX: Float, cellY: Float, cellW: Float, cellH: Float,
        nested: TableLayout.LogicalTable
    ) {
        val padH = 7.2f
        val padV = 7.2f
        val innerX = cellX + padH
        val innerY = cellY + padV
        val innerW = (cellW - padH * 2f).coerceAtLeast(1f)

        val cellPaint = nestedCellTextPaintCache!!
        val headerPaint = nestedHeaderTextPaintCache!!

        // 以嵌套单元格字体的实际行高参与布局
        val metrics = cellPaint.fontMetrics
        val actualLineHeight = metrics.descent - metrics.ascent

        // The width callback measures with the nested cell paint, so column widths match the
        // smaller nested text.
        val nestedLayout = TableLayout.layoutTable(nested, innerW, actualLineHeight, { text: String -> cellPaint.measureText(text) })

        if (nestedLayout.columnWidths.isEmpty() || nestedLayout.rowHeights.isEmpty()) return

        // The nested widths are scaled to innerW in the same way as the outer table.
        val scale = if (nestedLayout.totalWidth > 0f) innerW / nestedLayout.totalWidth else 1f
        val nColLefts = FloatArray(nestedLayout.columnWidths.size + 1)
        nColLefts[0] = innerX
        for (c in nestedLayout.columnWidths.indices) nColLefts[c + 1] = nColLefts[c] + nestedLayout.columnWidths[c].width * scale

        val nRowTops = FloatArray(nestedLayout.rowHeights.size + 1)
        nRowTops[0] = innerY
        for (r in nestedLayout.rowHeights.indices) nRowTops[r + 1] = nRowTops[r] + nestedLayout.rowHeights[r].height

        val nBot = cellY + cellH - padV
        val grid = TableLayout.buildGrid(nested)

        for (r in nestedLayout.rowHeights.indices) {
            val rTop = nRowTops[r]
            // A row that runs past the padded bottom is cut at nBot, and the first row starting at
            // or below nBot ends the loop.
            val rBot = minOf(nRowTops[r + 1], nBot)
            if (rTop >= nBot) break
            for (c in nestedLayout.columnWidths.indices) {
                val ncell = grid.getOrNull(r)?.getOrNull(c) ?: continue
                val cs = ncell.colspan.coerceAtLeast(1).coerceAtMost(nestedLayout.columnWidths.size - c)
                val rs = ncell.rowspan.coerceAtLeast(1).coerceAtMost(nestedLayout.rowHeights.size - r)
                val cLeft = nColLefts[c]
                val cRight = nColLefts[c + cs]
                val cTop = rTop
                val cBot = minOf(nRowTops[r + rs], nBot)

                if (ncell.isHeader) canvas.drawRect(cLeft, cTop, cRight, cBot, headerBgPaintCache!!)
                canvas.drawLine(cLeft, cTop, cRight, cTop, borderPaintCache!!)
                canvas.drawLine(cLeft, cTop, cLeft, cBot, borderPaintCache!!)
                canvas.drawLine(cLeft, cBot, cRight, cBot, borderPaintCache!!)
                canvas.drawLine(cRight, cTop, cRight, cBot, borderPaintCache!!)

                val cellText = ncell.text
                if (cellText.isNotEmpty()) {
                    val cp = if (ncell.isHeader) headerPaint else cellPaint
                    // Nested cells show one line only, shortened with an ellipsis to the cell
                    // width minus padding.
                    val displayText = truncateToWidth(cellText, cp, ((cRight - cLeft) - padH * 2f).coerceAtLeast(1f))
                    val textY = (cBot + cTop) / 2f - (cp.ascent() + cp.descent()) / 2f
                    val textW = cp.measureText(displayText)
                    val textX = when (ncell.alignment) {
                        ColAlignment.CENTER -> cLeft + ((cRight - cLeft) - textW) / 2f
                        ColAlignment.RIGHT -> cRight - padH - textW
                        else -> cLeft + padH
                    }
                    canvas.drawText(displayText, textX, textY, cp)
                }
            }
        }
        RectF()
    }

    /**
     * Returns the text unchanged if it fits. Returns an empty string if even the ellipsis does not
     * fit. Otherwise returns the longest fitting prefix plus "…".
     */
    private fun truncateToWidth(text: String, paint: Paint, maxPx: Float): String {
        if (paint.measureText(text) <= maxPx) return text
        val ell = "…"
        val ellW = paint.measureText(ell)
        if (ellW > maxPx) return ""
        val target = maxPx - ellW
        var lo = 0; var hi = text.length
        // 二分查找可容纳的最长前缀
        while (lo < hi) {
            // Rounding mid up keeps the loop moving when hi is lo + 1. lo ends as the longest
            // prefix length whose width is at most target.
            val mid = (lo + hi + 1) ushr 1
            if (paint.measureText(text.substring(0, mid)) <= target) lo = mid else hi = mid - 1
        }
        return text.substring(0, lo) + ell
    }

    /**
     * The default chapter index applies when no page is supplied, as in findLinkAt. The result is
     * null if no layout provider is set.
     */
    private fun resolveLayout(chapterIdx: Int = ReadBookController.durChapterIndex): TableLayoutResult? {
        // A negative chapterPosition means there is no table. The chapter comes from the drawn
        // page when known, else from the reader's current chapter.
        textLine.chapterPosition.takeIf { it >= 0 } ?: return null
        return AppState.tableLayoutProvider?.layoutAt(chapterIdx, tableIdx)
    }

    fun findLinkAt(x: Float, y: Float): LinkHit? {
        val table = resolveLayout() ?: return null
        // The caption offset can only be measured after draw has built captionPaintCache. Before
        // that it counts as 0.
        val captionH = if (!table.caption.isNullOrBlank()) {
            val p = captionPaintCache
            val fm = p?.fontMetrics
            if (fm != null) fm.descent - fm.ascent + 7.2f else 0f
        } else 0f

        // x stays absolute because originX is start, while y becomes relative to the top of the
        // grid.
        return findLinkAt(
            table = table,
            originX = start,
            availableWidth = (end - start).coerceAtLeast(1f),
            x = x,
            y = y - captionH
        )
    }

    companion object {
        /**
         * Works without any paint or view state, so it can be called directly with a layout.
         */
        internal fun findLinkAt(
            table: TableLayoutResult, originX: Float, availableWidth: Float,
            x: Float, y: Float
        ): LinkHit? {
            if (table.columnWidths.isEmpty() || table.rowHeights.isEmpty()) return null
            // Points above the grid, including points inside the caption band once it is shifted,
            // hit nothing.
            if (y < 0f) return null
            val totalW = table.totalWidth
            val scale = if (totalW > 0f) availableWidth / totalW else 1f
            val colLefts = FloatArray(table.columnWidths.size + 1)
            colLefts[0] = originX
            for (i in table.columnWidths.indices) colLefts[i + 1] = colLefts[i] + table.columnWidths[i].width * scale
            val rowTops = FloatArray(table.rowHeights.size + 1)
            // rowTops[0] is left at the array's default of 0, so the edges here are relative to
            // the grid top, unlike in draw.
            for (i in table.rowHeights.indices) rowTops[i + 1] = rowTops[i] + table.rowHeights[i].height
            val logicalRows = table.rowHeights.map { TableLayout.LogicalRow(it.cells, it.isHeaderRow, it.sectionType) }
            val grid = TableLayout.buildGrid(TableLayout.LogicalTable(logicalRows))
            for (r in table.rowHeights.indices) {
                for (c in table.columnWidths.indices) {
                    val cell = grid.getOrNull(r)?.getOrNull(c) ?: continue
                    val cs = cell.colspan.coerceAtLeast(1).coerceAtMost(table.columnWidths.size - c)
                    val rs = cell.rowspan.coerceAtLeast(1).coerceAtMost(table.rowHeights.size - r)
                    val cLeft = colLefts[c]; val cRight = colLefts[c + cs]
                    val cTop = rowTops[r]; val cBot = rowTops[r + rs]
                    // The intervals are half-open, so a shared border belongs to the right or
                    // lower cell. The first matching cell decides the result, and its link may be
                    // null.
                    if (x >= cLeft && x < cRight && y >= cTop && y < cBot) return cell.link
                }
            }
            return null
        }

        /** 按字符将文本折行到 [maxWidth] 以内。 */
        fun wrapToWidth(text: String, paint: Paint, maxWidth: Float): List<String> {
            // An empty text yields one empty line, and a width of zero or less skips wrapping
            // entirely.
            if (text.isEmpty()) return listOf("")
            if (maxWidth <= 0f) return listOf(text)
            if (paint.measureText(text) <= maxWidth) return listOf(text)
            val out = ArrayList<String>()
            val buf = StringBuilder()
            var i = 0
            while (i < text.length) {
                buf.append(text[i])
                // Example with 10-wide characters and maxWidth 25: "abcd" grows to "abc", which is
                // 30 wide, so "c" is dropped and "ab" is emitted. The loop then reprocesses "c" to
                // give "cd". Requiring length > 1 means a single character wider than the limit
                // still gets a line of its own, so the loop always advances.
                if (paint.measureText(buf.toString()) > maxWidth && buf.length > 1) {
                    // 溢出的字符留到下一行重新处理
                    buf.deleteCharAt(buf.length - 1)
                    out.add(buf.toString())
                    buf.setLength(0)
                    continue
                }
                i++
            }
            if (buf.isNotEmpty()) out.add(buf.toString())
            // Acts as a fallback so that the caller always gets at least one line.
            if (out.isEmpty()) out.add(text)
            return out
        }
    }

    private fun ensurePaints(view: ContentTextView, tokens: ThemeTokens) {
        // The caches are rebuilt on first use and whenever the app theme differs from the one they
        // were built for.
        if (cachedTheme == AppState.theme && cellTextPaintCache != null && linkTextPaintCache != null) return
        cachedTheme = AppState.theme

        val basePaint = ChapterProvider.basePaint()
        // The base size is floored at 12, so body cells get at least 10.2 and captions at least
        // 10.8.
        val textSize = basePaint.textSize.coerceAtLeast(12f)

        cellTextPaintCache = Paint(basePaint).apply {
            color = tokens.textColor
            this.textSize = 0.85f * textSize
            isAntiAlias = true
        }
        linkTextPaintCache = Paint(cellTextPaintCache!!).apply {
            color = ColorPalette.linkColor
            isUnderlineText = true
        }
        headerTextPaintCache = Paint(basePaint).apply {
            color = tokens.textColor
            this.textSize = 0.85f * textSize
            isAntiAlias = true
            isFakeBoldText = true
        }
        headerBgPaintCache = Paint().apply {
            color = tokens.headerBackground
            style = Paint.Style.FILL
            isAntiAlias = false
        }
        captionPaintCache = Paint(basePaint).apply {
            color = tokens.textColor
            this.textSize = 0.9f * textSize
            isAntiAlias = true
            isFakeBoldText = true
        }
        borderPaintCache = Paint().apply {
            color = tokens.borderColor
            style = Paint.Style.STROKE
            strokeWidth = 1f
            isAntiAlias = true
        }
        stripePaintCache = Paint().apply {
            color = tokens.stripeColor
            style = Paint.Style.FILL
            isAntiAlias = false
        }
        footSeparatorPaintCache = Paint(borderPaintCache!!).apply {
            strokeWidth = 2f
        }
        // 嵌套表格的文字按 0.7 缩放
        nestedCellTextPaintCache = Paint(cellTextPaintCache!!).apply {
            // The nested sizes use 0.7 of the base size, not of the cell size. A base of 20 gives
            // 17 for cells and 14 for nested text.
            this.textSize = textSize * 0.7f
        }
        nestedHeaderTextPaintCache = Paint(headerTextPaintCache!!).apply {
            this.textSize = textSize * 0.7f
        }
    }
}
