package com.solviria.app.reader.manager.conversion.model

/** What an upload for conversion is carrying: a PDF for PDF-to-EPUB, or a book for AI layout. */
enum class ConversionUploadMessage { Pdf, Book }
