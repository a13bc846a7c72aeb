/*
 * Builds a Highlight entity in memory from selection data without touching storage.
 * createHighlightFromSelection pulls the text, CFI and locator out of a SelectionData and hands
 * them to createHighlight. createHighlight validates the book id, text and CFI in that order,
 * logging and returning null on the first failure. It then stamps a shared timestamp, asks the
 * session's highlight repository for an id and looks up the chapter title from the locator.
 */
package com.solviria.app.reader.page.note

import com.solviria.app.reader.Reader
import app.reader.highlight.Highlight
import com.solviria.app.reader.page.note.enums.HighlightStyle
import com.solviria.app.reader.utils.extensions.getChapterTitle
import logging.Logger
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.SelectionData

/**
 * 标注创建辅助工具。
 * 封装根据选区数据创建 Highlight 实体的逻辑。
 */
object HighlightHelper {

    /**
     * 根据选区数据创建 Highlight 实体（纯数据构造，不操作 DB）。
     *
     * 如果 bookId、highlightText 或 completeCfi 为空，返回 null。
     */
    fun createHighlight(
        style: HighlightStyle,
        note: String?,
        highlightText: String,
        completeCfi: String,
        parsedCfi: CFIUtil.ParsedCfi,
        locator: Locator,
        publication: Publication
    ): Highlight? {
        // A null session, null repository or empty id all fail here before any other check runs.
        val bookId = Reader.session?.bookRepository?.bookId
        if (bookId.isNullOrEmpty()) {
            Logger.error(TAG, "createHighlightBySelection: bookId is null or empty")
            return null
        }

        if (highlightText.isEmpty()) {
            Logger.error(TAG, "createHighlightBySelection: highlightText is null or empty")
            return null
        }

        if (completeCfi.isEmpty()) {
            Logger.error(TAG, "createHighlightBySelection: completeCfi is null or empty")
            return null
        }

        // One timestamp is used for both createdAt and updatedAt, so a new highlight starts with
        // the two equal.
        val currentTime = System.currentTimeMillis()
        // A missing session does not stop creation, unlike a missing bookId.
        val highlightId = Reader.session?.highlightRepository?.generateHighlightId(style) ?: ""
        // The chapter title comes from the locator looked up against the publication.
        val chapterTitle = locator.getChapterTitle(publication)

        return Highlight(
            color = "",
            highlightId = highlightId,
            bookId = bookId,
            cfi = completeCfi,
            originalText = highlightText,
            chapter = chapterTitle,
            style = style,
            isDeleted = false,
            createdAt = currentTime,
            updatedAt = currentTime,
            note = note,
            parsedCfi = parsedCfi,
            locator = locator
        )
    }

    /**
     * 便捷方法：直接从 SelectionData 读取标注数据。
     */
    fun createHighlightFromSelection(
        style: HighlightStyle,
        note: String?,
        selectionData: SelectionData,
        publication: Publication
    ): Highlight? {
        val highlightText = extractText(selectionData)
        // Checked here because extractText may return null while createHighlight takes a non-null
        // String. createHighlight repeats the empty check.
        if (highlightText.isNullOrEmpty()) {
            Logger.error(TAG, "createHighlightBySelection: highlightText is null or empty")
            return null
        }

        // The CFI values and locator are passed on unchecked. An empty completeCfi is rejected
        // inside createHighlight.
        val completeCfi = selectionData.completeCfi
        val parsedCfi = selectionData.parsedCfi
        val locator = selectionData.locator

        return createHighlight(
            style = style,
            note = note,
            highlightText = highlightText,
            completeCfi = completeCfi,
            parsedCfi = parsedCfi,
            locator = locator,
            publication = publication
        )
    }

    /**
     * 从 [SelectionData] 提取高亮文本。
     */
    fun extractText(selectionData: SelectionData): String? {
        val sel = selectionData.selection
        // Returns the highlight text as stored, which may be null or empty, and leaves the checks
        // to callers.
        return sel.text.highlight
    }

    /**
     * All of this object's log messages, whichever method logs them, share this tag and the
     * "createHighlightBySelection" prefix.
     */
    private const val TAG = "HighlightHelper"
}
