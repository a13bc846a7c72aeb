/*
 * Converts each RAG processing state into the reader's search event form and updates the view
 * model's search event flow with it.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.manager.rag.RagStateConverter
import com.solviria.app.reader.manager.rag.model.RagProcessState

/**
 * 将 RAG 处理状态转换后交给 ReaderViewModel。
 */
internal suspend fun handleRagProcessState(
    model: ReaderViewModel,
    state: RagProcessState,
) {
    model.getSearchEventFlow().update(RagStateConverter.convert(state))
}
