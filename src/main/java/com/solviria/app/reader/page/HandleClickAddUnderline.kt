/*
 * Replaces the underline notes hit by a click with one new underline note that spans the merged
 * CFI range, passing the work to the view model.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.page.note.CfiRelations
import com.solviria.app.reader.page.note.enums.HighlightStyle
import org.readium.r2.shared.util.cfi.CFIUtil

/**
 * 将点击位置命中的下划线类笔记统一转换为目标笔记列表，并直接替换为新下划线笔记。
 */
internal suspend fun handleClickAddUnderline(
    intersectingUnderlineList: List<CfiRelations.CfiRelationResult>,
    model: ReaderViewModel,
    mergedParsedCfi: CFIUtil.ParsedCfi,
    injector: HighlightInjector,
) {
    // Only the target of each relation result is kept; an empty hit list still reaches the replace
    // call.
    val targetList = intersectingUnderlineList.map { it.target }
    // The mapped list is copied into a new ArrayList before it is passed on.
    model.replaceHighlightWithNote(
        highlightStyle = HighlightStyle.UNDERLINE,
        mergedParsedCfi = mergedParsedCfi,
        highlightList = ArrayList(targetList),
        injector = injector,
    )
}
