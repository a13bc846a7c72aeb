/*
 * Computes a table's column widths and row heights for a given viewport width from a LogicalTable.
 * layoutTable first calls buildGrid to place every cell on a rows-by-columns grid. It then derives
 * two width estimates per column from each cell's estimated text width and fits them to the
 * viewport. Next it measures each row's height by wrapping cell text at the chosen column widths,
 * using the caller's wrapper or wrapText, and measureCellHeight turns the wrapped line count into
 * pixels. The only shared state is a private placeholder cell that buildGrid uses and removes
 * before it returns.
 */
package com.solviria.reader.nativ.css.table

import kotlin.math.max
import wm.ColumnWidth
import wm.RowHeight

/**
 * 表格布局算法。
 *
 * 输入：LogicalTable（统一数据结构），输出：wm.TableLayout。
 *
 * 三阶段：网格展开 → 两遍列宽 → 垂直行高。
 */
object TableLayout {

    // --- 网格占位符（被跨行/跨列单元格覆盖的格子，展开完成后清为 null） ---

    private val OCCUPIED_MARKER = TableCell("\u0000__occupied__")

    // --- 数据结构 ---

    data class LogicalTable(
        val rows: List<LogicalRow>,
        val hasColgroup: Boolean = false,
        val thWidths: List<Float> = emptyList(),
        val caption: String? = null,
    ) {
        // Width in grid slots of the widest row, counting each cell's colspan as at least 1; a
        // table with no rows gives 0, which layoutTable treats as empty.
        val columnCount: Int
            get() = rows.maxOfOrNull { row -> row.cells.sumOf { it.colspan.coerceAtLeast(1) } } ?: 0
    }

    /**
     * isHeader and a THEAD sectionType both mark the row as a header in the resulting RowHeight.
     */
    data class LogicalRow(
        val cells: List<TableCell>,
        val isHeader: Boolean = false,
        val sectionType: TableSection = TableSection.TBODY,
    )

    // --- 公开 API ---

    /**
     * 主入口：LogicalTable → wm.TableLayout。
     *
     * @param table 逻辑表格模型
     * @param viewportWidthPx 视口宽度，用于列宽分配与是否需要滚动的判断
     * @param textHeightPx 单行文本高度，null 时按首列宽度估算最小行高
     * @param textWidthEstimator 单个字符串的文本宽度估算，用于列宽预算。默认 8f/字符（平台无关）
     * @param textWrapper 文本包裹函数 (text, maxWidth) -> 折行结果，只影响行高，不影响列宽。
     *   null 时用 textWidthEstimator 经 wrapText 近似包裹。
     */
    fun layoutTable(
        table: LogicalTable,
        viewportWidthPx: Float,
        textHeightPx: Float? = null,
        textWidthEstimator: (String) -> Float = { text -> text.length * 8f },
        textWrapper: ((String, Float) -> List<String>)? = null,
    ): wm.TableLayout {
        // With no columns, a zero-sized layout is returned; the caption is kept and no grid is
        // built.
        if (table.columnCount == 0) {
            return wm.TableLayout(
                mode = TableMode.AUTO,
                columnWidths = emptyList(),
                rowHeights = emptyList(),
                totalWidth = 0f,
                totalHeight = 0f,
                needsScroll = false,
                caption = table.caption,
            )
        }

        // Any colspan in the table forces needsScroll to true, whatever the final width.
        val hasColspan = TableLayoutRules.hasColspan(table)

        // Stage 1: 网格展开
        val grid = buildGrid(table)
        val rowCount = grid.size
        val colCount = table.columnCount

        // Stage 2: 两遍列宽
        val minWidths = FloatArray(colCount)
        val maxWidths = FloatArray(colCount)

        for (r in 0 until rowCount) {
            for (c in 0 until colCount) {
                // Null slots are covered by a spanning cell from an earlier row or column, so each
                // cell is measured only once, at its top-left slot.
                val cell = grid[r][c] ?: continue
                val span = cell.colspan.coerceAtLeast(1)

                // Multi-line cells are sized by their widest line; a cell without lines falls back
                // to its text.
                val maxTextWidth = (if (cell.lines.isEmpty()) listOf(cell.text) else cell.lines)
                    .maxOfOrNull(textWidthEstimator) ?: 0f
                // 单元格左右内边距之和
                val padding = 14.4f
                // Both estimates are split evenly across the spanned columns; for example, text of
                // 200 with a colspan of 2 gives (200 + 14.4) / 2 = 107.2 per column.
                val minWidth = (maxTextWidth + padding) / span
                val maxWidth = (maxTextWidth / 3f + padding) / span

                for (i in 0 until span) {
                    if (c + i < colCount) {
                        // minWidths keeps the reduced estimate (a third of the text plus padding),
                        // and maxWidths keeps the full text plus padding. Because full is never
                        // below reduced, each column's maxWidths value is at least its minWidths
                        // value.
                        minWidths[c + i] = max(minWidths[c + i], maxWidth)
                        maxWidths[c + i] = max(maxWidths[c + i], minWidth)
                    }
                }
            }
        }

        val totalMaxWidth = maxWidths.sum()

        val columnWidths = when {
            // When every column fits at full width, the columns are scaled up to fill the
            // viewport. For example, full widths of 100 and 200 in a 600 viewport become 200 and
            // 400. If every width is zero, the scale stays 1.
            totalMaxWidth <= viewportWidthPx -> {
                val scale = if (totalMaxWidth > 0) viewportWidthPx / totalMaxWidth else 1f
                (0 until colCount).map { c -> ColumnWidth(maxWidths[c] * scale) }
            }
            // Between the two totals, each column gets its reduced width plus the same fraction of
            // its gap to full width, so the widths sum to the viewport. widthRange is positive
            // here because the full total exceeds the viewport.
            minWidths.sum() <= viewportWidthPx -> {
                val totalMinWidth = minWidths.sum()
                val extraSpace = viewportWidthPx - totalMinWidth
                val widthRange = totalMaxWidth - totalMinWidth
                val ratio = if (widthRange > 0) extraSpace / widthRange else 0f
                (0 until colCount).map { c ->
                    val width = minWidths[c] + (maxWidths[c] - minWidths[c]) * ratio
                    ColumnWidth(width)
                }
            }
            else -> {
                val totalMinWidth = minWidths.sum()
                // Even the reduced widths overflow here, so they are shrunk proportionally to the
                // viewport width.
                val scale = viewportWidthPx / totalMinWidth
                (0 until colCount).map { c -> ColumnWidth(minWidths[c] * scale) }
            }
        }

        // Stage 3: 垂直行高
        // 文本包裹：传入优先，否则按估算宽度包裹。
        val fontHeight = textHeightPx ?: 0f
        val wrapper: (String, Float) -> List<String> =
            textWrapper ?: { text, maxW -> wrapText(text, maxW, textWidthEstimator) }
        val rowMinimumHeights = FloatArray(rowCount)
        for (rowIndex in 0 until rowCount) {
            val padding = 14.4f
            // Base row height: with a known text height it is that height plus padding; otherwise
            // it is 24 plus 5% of the first column's width, for example 200 wide gives 34. Either
            // way it is at least 28.
            val textFontHeightDp = if (textHeightPx != null) {
                (textHeightPx + padding).coerceAtLeast(28f)
            } else {
                val contentWidthDp = columnWidths.firstOrNull()?.width ?: 0f
                (24f + contentWidthDp * 0.05f).coerceAtLeast(28f)
            }
            var maxRequiredHeight = textFontHeightDp
            for (c in 0 until colCount) {
                val cell = grid[rowIndex][c] ?: continue
                // Cells spanning several rows are skipped, so they never raise any row's height.
                if (cell.rowspan <= 1) {
                    // The colspan is clamped so the summed width never reads past the last column.
                    val colspan = cell.colspan.coerceAtLeast(1).coerceAtMost(colCount - c)
                    var availableWidth = 0f
                    for (i in 0 until colspan) {
                        availableWidth += columnWidths[c + i].width
                    }
                    // The content width is kept at least 1, so the wrapper always receives a
                    // positive width.
                    val cellContentWidth = (availableWidth - padding).coerceAtLeast(1f)
                    val requiredHeight = measureCellHeight(
                        cell, fontHeight.coerceAtLeast(16f), cellContentWidth, wrapper,
                    )
                    maxRequiredHeight = max(maxRequiredHeight, requiredHeight)
                }
            }
            rowMinimumHeights[rowIndex] = maxRequiredHeight
        }

        // 构建 RowHeight
        val rowHeights = table.rows.mapIndexed { idx, row ->
            val height = if (idx in 0 until rowCount) rowMinimumHeights[idx] else 28f
            val section = row.sectionType
            val isHeader = row.isHeader || section == TableSection.THEAD
            RowHeight(
                height = height,
                cells = row.cells,
                originalRowIndex = idx,
                isHeaderRow = isHeader,
                sectionType = section,
            )
        }

        val totalWidth = columnWidths.sumOf { it.width.toDouble() }.toFloat()
        val totalHeight = rowHeights.sumOf { it.height.toDouble() }.toFloat()
        // Besides colspan, scrolling is needed only when the summed column widths exceed the
        // viewport.
        val needsScroll = hasColspan || totalWidth > viewportWidthPx

        return wm.TableLayout(
            mode = TableMode.AUTO,
            columnWidths = columnWidths,
            rowHeights = rowHeights,
            totalWidth = totalWidth,
            totalHeight = totalHeight,
            needsScroll = needsScroll,
            caption = table.caption,
        )
    }

    // --- 内部工具 ---

    /**
     * 最小文本包裹（按估算宽度逐字累加换行）。
     * 超宽时当前字符移到下一行重新处理。
     */
    fun wrapText(
        text: String,
        maxWidthPx: Float,
        estimator: (String) -> Float,
    ): List<String> {
        // Empty text, a non-positive width, or text that already fits each returns a single line
        // without splitting.
        if (text.isEmpty()) return listOf("")
        if (maxWidthPx <= 0) return listOf(text)
        if (estimator(text) <= maxWidthPx) return listOf(text)

        val lines = mutableListOf<String>()
        val current = StringBuilder()
        var i = 0
        while (i < text.length) {
            current.append(text[i])
            val line = current.toString()
            // When adding a character overflows, the line is emitted without it and i is not
            // advanced, so that character starts the next line. A lone character wider than the
            // limit stays on its own line. At 8 per character and width 20, "abcdef" becomes "ab",
            // "cd", "ef".
            if (estimator(line) > maxWidthPx && current.length > 1) {
                current.deleteCharAt(current.length - 1)
                lines.add(current.toString())
                current.clear()
                continue
            }
            i++
        }
        if (current.isNotEmpty()) lines.add(current.toString())
        if (lines.isEmpty()) lines.add(text)
        return lines
    }

    /** Stage 1: 网格展开 */
    fun buildGrid(table: LogicalTable): Array<Array<TableCell?>> {
        val rows = table.rows.size
        val cols = table.columnCount
        if (rows == 0 || cols == 0) return emptyArray()

        val grid = Array(rows) { arrayOfNulls<TableCell>(cols) }

        for (r in table.rows.indices) {
            val row = table.rows[r]
            var colIndex = 0
            for (cell in row.cells) {
                var c = colIndex
                // Slots already taken by rowspans from rows above are skipped. A cell with no free
                // slot left in its row, along with the rest of that row, is dropped.
                while (c < cols && grid[r][c] != null) c++
                if (c >= cols) break
                val colspan = cell.colspan.coerceAtLeast(1).coerceAtMost(cols - c)
                // Spans are clamped to the grid, so a rowspan past the last row covers only the
                // remaining rows.
                val rowspan = cell.rowspan.coerceAtLeast(1).coerceAtMost(rows - r)
                grid[r][c] = cell
                for (sr in 0 until rowspan) {
                    for (sc in 0 until colspan) {
                        if (sr == 0 && sc == 0) continue
                        if (r + sr < rows && c + sc < cols) {
                            // The placeholder marks covered slots so later cells skip them. It
                            // differs from null, which means a free slot.
                            grid[r + sr][c + sc] = OCCUPIED_MARKER
                        }
                    }
                }
                colIndex = c + colspan
            }
        }

        for (r in 0 until rows) {
            for (c in 0 until cols) {
                // Identity comparison ensures only the placeholder is cleared, never a real cell
                // with equal content. Covered slots end up null for the caller.
                if (grid[r][c] === OCCUPIED_MARKER) grid[r][c] = null
            }
        }
        return grid
    }

    /** 测量单元格高度 */
    private fun measureCellHeight(
        cell: TableCell,
        textHeightPx: Float,
        maxTextWidth: Float,
        wrapContent: (String, Float) -> List<String>,
    ): Float {
        val nested = cell.nestedTable
        if (nested != null) {
            // A nested table is sized as one base row per nested row plus padding, without
            // wrapping its text. For example, text height 16 and 3 rows give 30.4 × 3 + 14.4 =
            // 105.6.
            val nestedRowHeight = (textHeightPx + 14.4f).coerceAtLeast(28f)
            return nestedRowHeight * nested.rows.size + 14.4f
        }

        val lines = if (cell.lines.isEmpty()) listOf(cell.text) else cell.lines
        var totalLines = 0
        for (line in lines) {
            // An empty line still counts as one line of height, and every other line counts as at
            // least one.
            totalLines += if (line.isEmpty()) 1 else wrapContent(line, maxTextWidth).size.coerceAtLeast(1)
        }
        if (totalLines == 0) totalLines = 1
        return textHeightPx * totalLines + 14.4f
    }

    /** 行号奇偶判断 */
    fun isOddRow(rowIndex: Int): Boolean = (rowIndex + 1) % 2 == 0
}
