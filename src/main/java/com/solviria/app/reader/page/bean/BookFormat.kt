package com.solviria.app.reader.page.bean

/** The formats the native reader lays out. */
enum class BookFormat { EPUB, TXT }
