/*
 * Checks SsmlModeResolver against a repository built as a java.lang.reflect.Proxy. The proxy
 * answers fetchBookState with the given parse status and fetchVoicePlans with the given selection,
 * and throws for any other method. Every parse status is tried: SUCCESS, PARTIAL_SUCCESS and
 * PARTIAL_RETRY_REQUIRED yield a Success context of book, language, plan type and plan id. Every
 * other status yields PARSE_STATUS_NOT_READY carrying that status. A parsed book with no chosen
 * plan yields NO_SELECTED_PLAN.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleBookState
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlans
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/** Whether reading aloud marks the book up with its roles' voices: a parsed book with a chosen plan. */
class SsmlModeResolverTest {
    /** The book's kept parse state and chosen plan, as the repository answers them. */
    private fun repository(status: MultiRoleParseStatus, chosen: MultiRoleVoicePlans.Selection?) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MultiRoleRepository::class.java)) { _, method, _ ->
            when (method.name) {
                "fetchBookState" -> Result.Success(MultiRoleBookState("b1", "b1", status))
                "fetchVoicePlans" -> Result.Success(MultiRoleVoicePlans(null, emptyList(), chosen))
                else -> error(method.name)
            }
        } as MultiRoleRepository

    /**
     * Runs the suspending resolve to completion for book "b1" in "en".
     */
    private fun resolve(status: MultiRoleParseStatus, chosen: MultiRoleVoicePlans.Selection?) =
        runBlocking { SsmlModeResolver(repository(status, chosen)).resolve("b1", "en") }

    @Test
    fun onlyAParsedOrPartlyParsedBookWithAChosenPlanIsMarkedUp() {
        val plan = MultiRoleVoicePlans.Selection(MultiRolePlanType.CUSTOM, "p1")
        // Loops over all enum entries, so a status added later is checked too and is expected to
        // be not ready unless it is put in the list below.
        for (status in MultiRoleParseStatus.entries) {
            val ready = status in listOf(MultiRoleParseStatus.SUCCESS, MultiRoleParseStatus.PARTIAL_SUCCESS, MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED)
            val expected = if (ready) SsmlContextResolveResult.Success(SsmlContext("b1", "en", MultiRolePlanType.CUSTOM, "p1"))
            else SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.PARSE_STATUS_NOT_READY, status)
            assertEquals(status.name, expected, resolve(status, plan))
        }
        // This failure carries no status, unlike the not-ready case.
        assertEquals(SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.NO_SELECTED_PLAN), resolve(MultiRoleParseStatus.SUCCESS, null))
    }
}
