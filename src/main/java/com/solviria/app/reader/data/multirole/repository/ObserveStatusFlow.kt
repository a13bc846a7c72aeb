/*
 * Wraps a flow of possibly missing book states so collectors always receive a non-null state, with
 * the substitution made by ObserveStatusCollector.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ObserveStatusFlow(
    private val source: Flow<MultiRoleBookState?>,
    private val repository: MultiRoleRepositoryImpl,
    private val bookId: String,
) : Flow<MultiRoleBookState> {
    override suspend fun collect(collector: FlowCollector<MultiRoleBookState>) {
        // Each collect call collects source again through a new wrapper.
        source.collect(ObserveStatusCollector(collector, repository, bookId))
    }
}
