/*
 * Turns a list of highlights into navigator decorations and marks the highlight whose id equals
 * selectedId as selected.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.base.app.BaseApp
import app.reader.highlight.Highlight
import org.readium.r2.navigator.Decoration

/**
 * 生成笔记列表的装饰，与 selectedId 相同的笔记标记为选中。
 */
internal suspend fun noteDecorations(list: List<Highlight>, selectedId: String): List<Decoration> {
    val decorations = mutableListOf<Decoration>()
    // Decorations are added in list order, so an empty list gives an empty result.
    for (it in list) {
        decorations += it.toDecorations(
            BaseApp.Companion.getContext(),
            selected = it.highlightId == selectedId
        )
    }
    return decorations
}
