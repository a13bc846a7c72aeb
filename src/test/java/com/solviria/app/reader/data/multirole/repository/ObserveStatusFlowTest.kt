/*
 * Checks that ObserveStatusFlow turns a missing stored state into a NOT_ENABLED placeholder and
 * passes a stored state through unchanged. The repository is built from proxies that throw on
 * every call, so the test also shows that the flow never touches the API, the local store or the
 * config provider.
 */
package com.solviria.app.reader.data.multirole.repository

import com.solviria.app.reader.data.multirole.datasource.local.MultiRoleLocalDataSource
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import java.lang.reflect.Proxy

class ObserveStatusFlowTest {
    /**
     * Builds a java.lang.reflect.Proxy for the interface `type`; calling any of its methods
     * throws, naming the method. Proxy accepts only interfaces, so `type` must be one.
     */
    private fun <T> unused(type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, m, _ -> error("unexpected ${m.name}") })

    @Test
    fun missingStoredStateReadsAsNotEnabled() = runBlocking {
        val repository = MultiRoleRepositoryImpl(
            api = unused(api.multirole.MultiRoleApi::class.java),
            local = unused(MultiRoleLocalDataSource::class.java),
            configProvider = unused(MultiRoleConfigProvider::class.java),
            clock = { 42L },
        )
        val stored = MultiRoleBookState("b1", "c1", MultiRoleParseStatus.PROCESSING, progressPercent = 30)

        val states = ObserveStatusFlow(flowOf(null, stored), repository, "b1").toList()

        // For the null from storage, the placeholder uses the book id "b1" in both leading fields,
        // where the stored state has "c1" in the second.
        assertEquals(MultiRoleBookState("b1", "b1", MultiRoleParseStatus.NOT_ENABLED, updatedAt = 42L), states[0])
        assertEquals(stored, states[1])
    }
}
