/*
 * Forwards true downstream for each empty list and false for any other list.
 */
package com.solviria.app.reader.page

import kotlinx.coroutines.flow.FlowCollector

class EmptyListMapper<T>(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<List<T>> {
    override suspend fun emit(value: List<T>) {
        collector.emit(value.isEmpty())
    }
}
