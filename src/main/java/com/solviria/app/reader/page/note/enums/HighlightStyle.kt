package com.solviria.app.reader.page.note.enums

/** How a marked range is drawn: a plain underline or a note (underline with text attached). */
enum class HighlightStyle { UNKNOWN, UNDERLINE, NOTE }
