/*
 * A (chapterIndex, pageCount) callback that ignores both arguments and returns null.
 */
package com.solviria.reader.nativ.navigator

private object NoOpPageCountAction : (Int, Int) -> Nothing? {
    override fun invoke(chapterIndex: Int, pageCount: Int): Nothing? = null
}
