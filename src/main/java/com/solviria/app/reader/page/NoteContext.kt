package com.solviria.app.reader.page

/** The page's text access that a bookmark or note is made from, under the fragment's name for it. */
typealias NoteContext = HighlightInjector
