package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType

/** What the SSML service needs to mark up a book's text: the book, its language and the selected plan. */
internal data class SsmlContext(
    val bookId: String,
    val language: String,
    val selectedType: MultiRolePlanType,
    val planId: String,
)
