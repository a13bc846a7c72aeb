package com.solviria.app.data.model.domain.book.importing.prepare

/** Steps of getting a picked file ready for import. */
sealed class ImportPrepareState {
    data object Idle : ImportPrepareState()
    data object Preparing : ImportPrepareState()
    data object AlreadyImported : ImportPrepareState()
    data object Complete : ImportPrepareState()
    data class Failure(val exception: Exception) : ImportPrepareState()
}
