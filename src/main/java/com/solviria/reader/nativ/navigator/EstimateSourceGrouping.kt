/*
 * Groups strings by their own value, so each distinct string forms one group.
 */
package com.solviria.reader.nativ.navigator

private class EstimateSourceGrouping(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
