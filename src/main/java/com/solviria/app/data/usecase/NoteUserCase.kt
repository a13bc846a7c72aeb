package com.solviria.app.data.usecase

import com.solviria.app.data.repository.note.INoteRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The account's notes as the profile shows them: their total, recounted on request. */
class NoteUserCase(private val noteRepository: INoteRepository, private val scope: CoroutineScope) {
    /** Recounts the kept notes; the total reaches the UI through the repository's totalNoteCountFlow. */
    fun refreshTotalNoteCount() {
        scope.launch { noteRepository.refreshTotalNoteCount() }
    }
}
