package com.solviria.app.data.repository.book.handler.importing

/** An import of the same book is already running. */
class AlreadyImportingException(bookId: String) : IllegalStateException("already importing bookId=$bookId")
