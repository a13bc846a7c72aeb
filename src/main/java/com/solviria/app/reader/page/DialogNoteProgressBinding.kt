package com.solviria.app.reader.page

/** The notes' progress dialog binding that the reader page keeps: the note export's generating dialog. */
typealias DialogNoteProgressBinding = app.reader.databinding.DialogNoteExportGeneratingBinding
