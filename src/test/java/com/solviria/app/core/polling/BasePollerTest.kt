/*
 * Drives BasePoller with a scripted sequence of fetch results and checks when it stops.
 * ScriptedPoller returns its results in order and then repeats the last one, counts fetches, and
 * treats any value of 3 or more as complete. Its context is obtained only after a network with
 * internet capability is faked, so the poller sees itself online. The run helper starts the poller
 * on a fresh scope and spins the main looper until a 3 or an error arrives or 5 seconds pass. It
 * then stops the poller and returns the updates and the error.
 */
package com.solviria.app.core.polling

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class BasePollerTest {

    /**
     * Declared inner so the constructor argument can call online() on the enclosing test before
     * BasePoller receives the context.
     */
    private inner class ScriptedPoller(
        config: PollingConfig,
        private val results: List<PollingResult<Int>>,
    ) : BasePoller<Int>(RuntimeEnvironment.getApplication().also { online() }, config) {
        var fetches = 0
        // minOf clamps the index, so a one-element list answers every fetch; in the max-attempts
        // test both fetches get busy.
        override suspend fun fetch(): PollingResult<Int> = results[minOf(fetches++, results.size - 1)]
        override fun isComplete(data: Int) = data >= 3
    }

    private fun online() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // Gives the active network the internet capability.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    private fun run(poller: ScriptedPoller): Pair<List<Int>, String?> {
        val updates = mutableListOf<Int>()
        var error: String? = null
        var done = false
        // The success callback ends the loop on 3, matching isComplete, and the error callback
        // ends it on any error.
        poller.start(CoroutineScope(SupervisorJob()), { updates += it; if (it >= 3) done = true }, { error = it; done = true })
        val end = System.currentTimeMillis() + 5000
        while (!done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        poller.stop()
        return updates to error
    }

    @Test
    fun pollsUntilComplete() {
        val poller = ScriptedPoller(PollingConfig(interval = 1),
            listOf(PollingResult.Success(1), PollingResult.RetryableError("busy"), PollingResult.Success(2), PollingResult.Success(3)))
        assertEquals(listOf(1, 2, 3) to null, run(poller))
        assertEquals(4, poller.fetches)
    }

    @Test
    fun errorsCountTowardsMaxAttempts() {
        val poller = ScriptedPoller(PollingConfig(interval = 1, maxAttempts = 2, useExponentialBackoff = true, maxInterval = 4),
            listOf(PollingResult.RetryableError("busy")))
        // Two retryable errors use up maxAttempts = 2, so errors count as attempts, and the
        // reported message carries the count 2.
        assertEquals(emptyList<Int>() to "已达到最大轮询次数: 2", run(poller))
        assertEquals(2, poller.fetches)
    }

    @Test
    fun fatalErrorStops() {
        val poller = ScriptedPoller(PollingConfig(interval = 1), listOf(PollingResult.Success(1), PollingResult.FatalError("gone")))
        // After the first success the fatal error ends polling at once, with its text as the
        // error, at two fetches.
        assertEquals(listOf(1) to "gone", run(poller))
        assertEquals(2, poller.fetches)
    }
}
