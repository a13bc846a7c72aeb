package com.solviria.app.reader.page.uistate

/** Where opening a book in the reader stands (the shelf imports it; no state is read yet). */
sealed class ReaderOpenState
