package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.model.MultiRoleBookState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Every upstream value yields exactly one emission. createDefaultState is called again for each
 * null, so repeated nulls produce repeated defaults.
 */
internal class ObserveStatusCollector(
    private val collector: FlowCollector<MultiRoleBookState>,
    private val repository: MultiRoleRepositoryImpl,
    private val bookId: String,
) : FlowCollector<MultiRoleBookState?> {
    override suspend fun emit(value: MultiRoleBookState?) {
        // A missing stored state is replaced by the repository's default state for the book.
        collector.emit(value ?: MultiRoleRepositoryImpl.createDefaultState(repository, bookId))
    }
}
