/*
 * Maps a book id to its note-list stream and forwards each list into the receiving collector,
 * suspending until that stream completes.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.data.model.domain.note.Note
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal class NoteListLatestTransform(
    private val accessor: ReaderModuleAccessor,
) {
    suspend fun FlowCollector<List<Note>>.transform(bookId: String?) {
        // Null or blank ids get one empty list and no repository call.
        val innerFlow = if (bookId.isNullOrBlank()) {
            flowOf(listOf())
        } else {
            accessor.getNoteRepository().getNoteListFlow(bookId)
        }
        emitAll(innerFlow)
    }
}
