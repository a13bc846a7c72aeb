package com.solviria.app.data.repository.book.handler.importing

import com.solviria.app.data.repository.book.IBookRepositoryDelegate

/** A part of the book repository's work; asks the repository back through [delegate]. */
abstract class BaseBookHandler {
    protected abstract val delegate: IBookRepositoryDelegate
}
