package com.solviria.app.data.model.domain.book.importing.prepare

import android.net.Uri

/** One file's preparation: its state and, once its metadata is read, the import data. */
data class ImportPrepareProcessData(
    val documentUri: Uri? = null,
    var importPrepareState: ImportPrepareState = ImportPrepareState.Idle,
) {
    /** Set once the file's metadata is read; a Complete preparation always holds it. */
    lateinit var importPrepareResultData: ImportPrepareResultData
}
