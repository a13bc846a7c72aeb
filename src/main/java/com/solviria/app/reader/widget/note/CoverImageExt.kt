package com.solviria.app.reader.widget.note

import image.CoverImage

/** The cover's address, as the note pages name it. */
val CoverImage.CoverUrl.url: String get() = path
