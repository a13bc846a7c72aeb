/*
 * Converts a note list into highlights on the default dispatcher, off the caller's thread, and
 * emits them through the accessor's mutable highlights flow.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 处理笔记列表更新，转换为高亮后发出
 */
internal suspend fun handleNoteList(accessor: ReaderModuleAccessor, noteList: List<Note>) {
    withContext(Dispatchers.Default) {
        val highlights = accessor.toHighlightsOf(noteList)
        accessor.highlightsMutableFlow.emit(highlights)
    }
}
