package com.solviria.app.core.component

import android.content.Context

/** Imports files sent from a computer's browser to the phone (books, or reader fonts). */
interface WebImportService {
    enum class ImportType { BOOK, FONT }

    fun startImport(context: Context, type: ImportType)
}
