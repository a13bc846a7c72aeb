package com.solviria.app.reader.page.note

import android.graphics.RectF
import android.view.View
import app.reader.highlight.Highlight
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.util.cfi.CFIUtil
import selection.SelectionData

/**
 * 选择操作数据
 *
 * @param renderView 渲染视图
 * @param selectionData 选择数据
 * @param groupedRelations 分组关系
 * @param clickedHighlight 点击的高亮
 * @param enableCopyMenu 是否启用复制菜单
 * @param enableUnderlineMenu 是否启用下划线菜单
 * @param enableNoteMenu 是否启用笔记菜单
 */
data class SelectionOperateData(
    val renderView: View,
    val selectionData: SelectionData,
    val groupedRelations: Map<CFIUtil.CfiCompareResult, List<CfiRelations.CfiRelationResult>>,
    val clickedHighlight: Highlight? = null,
    val enableCopyMenu: Boolean = true,
    val enableUnderlineMenu: Boolean = true,
    val enableNoteMenu: Boolean = true,
    val hasTtsService: Boolean,
    val shouldShowAskAi: Boolean = false,
    val enablePlayThis: Boolean = true,
    val playThisLocator: Locator? = null,
    val translationContext: TranslationSelectionContext? = null,
    val selectionInteractionBoundsInWindow: RectF? = null
)
