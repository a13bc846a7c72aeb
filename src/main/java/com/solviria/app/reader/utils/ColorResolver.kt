package com.solviria.app.reader.utils

/** Turns a cover palette index into its colour resource; a resource id is returned as it is. */
object ColorResolver {
    fun resolve(indexOrRes: Int): Int =
        CoverColorUtils.placeholders.getOrNull(indexOrRes) ?: indexOrRes
}
