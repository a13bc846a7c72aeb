/*
 * Chooses the TTS host and port to call and keeps a circuit breaker for each endpoint in a region
 * list. Every public entry point takes one lock. refreshRegionEndpoints rebuilds the node list
 * whenever the provided list changes. startChunkPlayback fixes a current endpoint for a playback
 * round. reportFailure opens the failed node's breaker and moves on until as many endpoints as the
 * list holds have been used, and endChunkPlayback clears the round. Debug mode uses the Reader's
 * default endpoint instead, and failure and recovery events are posted after the lock is released.
 */
package com.solviria.app.reader.tts

import android.os.SystemClock
import com.solviria.app.reader.Reader
import events.EndpointFailedEvent
import events.EndpointRecoveredEvent
import eventbus.EventBus
import logging.Logger
import kotlin.math.max

/**
 * 按节点权重与熔断状态（HEALTHY / HALF_OPEN / OPEN）选择 TTS 端点。
 */
object ReaderTtsEndpointHelper {

    private const val TAG = "ReaderTtsEndpointHelper"

    /**
     * Public mirror of the private EndpointState, exposed only through DebugEndpointInfo.
     */
    enum class DebugEndpointState {
        HEALTHY,
        HALF_OPEN,
        OPEN
    }

    /**
     * Debug 可观测性 DTO：由 ReaderTtsEndpointHelper 在同步块内生成。
     */
    data class DebugEndpointInfo(
        val host: String,
        val port: Int,
        val weight: Int,
        val state: DebugEndpointState,
        val halfOpenAtEpochMs: Long?,
        val isSelected: Boolean
    )

    /**
     * Mutable breaker state for one node; openUntilElapsedMs is on the SystemClock.elapsedRealtime
     * clock, matters only while OPEN, and is set back to 0 on recovery.
     */
    private data class EndpointRuntime(
        val endpoint: TtsEndpoint,
        var state: EndpointState = EndpointState.HEALTHY,
        var openUntilElapsedMs: Long = 0L
    )

    private enum class EndpointState {
        HEALTHY,
        OPEN,
        HALF_OPEN
    }

    /**
     * Guards every mutable field below; the non-volatile ones are read and written only while this
     * lock is held.
     */
    private val lock = Any()

    /**
     * These providers are replaced only by configure; until then the empty list makes refresh fall
     * back to the Reader endpoint, and the cooldown is 30 s.
     */
    @Volatile
    private var regionEndpointsProvider: () -> List<TtsEndpoint> = { listOf() }
    @Volatile
    private var cooldownSecondsProvider: () -> Long = { 30L }
    @Volatile
    private var baseUrlProvider: () -> String = { "" }

    /**
     * Changing this leaves the current endpoint alone; it takes effect at the next start, failure
     * or getActiveEndpoint call.
     */
    @Volatile
    private var debugMode: Boolean = false

    /**
     * 上次刷新时生成的端点签名，签名未变化时跳过节点列表重建。
     */
    private var lastRegionSignature: String = ""

    /** 当前规则池节点列表（含 runtime 状态） */
    private var runtimes: List<EndpointRuntime> = listOf()

    /** 当前选中的端点 */
    private var currentEndpoint: TtsEndpoint? = null

    /** 当前端点是否为 Debug 固定端点 */
    private var debugEndpointActive: Boolean = false

    /** 本轮播放已切换过的端点次数 */
    private var endpointCycleCount: Int = 0

    /**
     * Caller must hold the lock; with no round running this starts one and resets the cycle count
     * to 1, re-entering the same monitor.
     */
    private fun currentOrStartEndpoint(): TtsEndpoint {
        return currentEndpoint ?: startChunkPlayback()
    }

    /** 由 Reader 提供的默认端点，也用作 Debug 固定端点 */
    private fun defaultEndpoint(): TtsEndpoint =
        TtsEndpoint(
            host = Reader.hostProvider.invoke(),
            port = Reader.portProvider.invoke()
        )

    /**
     * The pickEndpoint call here does not store its choice, so isSelected then marks the node a
     * new round would pick.
     */
    fun getDebugEndpoints(): List<DebugEndpointInfo> {
        return synchronized(lock) {
            refreshRegionEndpoints()
            val now = SystemClock.elapsedRealtime()
            val nowEpochMs = System.currentTimeMillis()
            runtimes.forEach { runtime ->
                if (runtime.state == EndpointState.OPEN && now >= runtime.openUntilElapsedMs) {
                    runtime.state = EndpointState.HALF_OPEN
                }
            }
            // A region current endpoint wins; in debug mode, or while the fixed debug endpoint is
            // active, no region node is marked selected.
            val activeHostPort = when {
                currentEndpoint != null && !debugEndpointActive -> currentEndpoint!!.hostPort
                !debugMode && !debugEndpointActive -> {
                    pickEndpoint().hostPort
                }
                else -> null
            }
            runtimes.map { runtime ->
                val halfOpenAtEpochMs = when (runtime.state) {
                    EndpointState.OPEN -> {
                        // Converts the elapsed-clock deadline to wall-clock time, e.g. a deadline
                        // 12000 ms after now gives nowEpochMs + 12000; a passed deadline clamps to
                        // 0.
                        val remainMs = max(runtime.openUntilElapsedMs - now, 0L)
                        nowEpochMs + remainMs
                    }

                    EndpointState.HEALTHY, EndpointState.HALF_OPEN -> null
                }
                DebugEndpointInfo(
                    host = runtime.endpoint.host,
                    port = runtime.endpoint.port,
                    weight = runtime.endpoint.weight,
                    state = when (runtime.state) {
                        EndpointState.HEALTHY -> DebugEndpointState.HEALTHY
                        EndpointState.OPEN -> DebugEndpointState.OPEN
                        EndpointState.HALF_OPEN -> DebugEndpointState.HALF_OPEN
                    },
                    halfOpenAtEpochMs = halfOpenAtEpochMs,
                    isSelected = runtime.endpoint.hostPort == activeHostPort
                )
            }
                .sortedWith(WeightDescendingComparator())
        }
    }

    fun setDebugMode(enabled: Boolean) {
        synchronized(lock) {
            debugMode = enabled
            Logger.info(TAG, "updateDebugFixedMode enabled=$enabled")
        }
    }

    /**
     * Refreshing first lets a changed list reset breakers before the choice; a count of 1 records
     * that the first endpoint is in use.
     */
    fun startChunkPlayback(): TtsEndpoint {
        return synchronized(lock) {
            refreshRegionEndpoints()
            endpointCycleCount = 1
            currentEndpoint = if (debugMode) defaultEndpoint() else pickEndpoint()
            debugEndpointActive = debugMode
            Logger.info(TAG, "beginChunkPlayback endpoint=${currentEndpoint?.hostPort}, debug=$debugMode")
            logSnapshot("initial_selection")
            currentEndpoint!!
        }
    }

    /**
     * Breaker states survive; only the round ends, so the next host or port lookup starts a new
     * one.
     */
    fun endChunkPlayback() {
        Logger.info(TAG, "endChunkPlayback")
        synchronized(lock) {
            currentEndpoint = null
            debugEndpointActive = false
            endpointCycleCount = 0
        }
    }

    /**
     * Refreshes at once so a new list applies before the next playback; a changed list also ends
     * the current round.
     */
    fun configure(
        regionEndpointsProvider: () -> List<TtsEndpoint>,
        cooldownSecondsProvider: () -> Long,
        baseUrlProvider: () -> String
    ) {
        synchronized(lock) {
            this.regionEndpointsProvider = regionEndpointsProvider
            this.cooldownSecondsProvider = cooldownSecondsProvider
            this.baseUrlProvider = baseUrlProvider
            refreshRegionEndpoints()
        }
    }

    /**
     * 上报当前端点请求失败：将其置为 OPEN 并冷却，再切换到下一个端点；
     * 无可切换端点时返回 null。
     */
    fun reportFailure(code: Int, message: String): TtsEndpoint? {
        var result: TtsEndpoint? = null
        // Events are built inside the lock but posted after it, so subscribers never run while
        // holding it.
        var failedEvent: EndpointFailedEvent? = null
        synchronized(lock) {
            // If the list changed, this refresh clears currentEndpoint, and no node is opened for
            // this failure.
            refreshRegionEndpoints()
            // A failure on the fixed debug endpoint opens no breaker.
            if (!debugEndpointActive) {
                val endpoint = currentEndpoint
                if (endpoint != null) {
                    val runtime = runtimes.firstOrNull { it.endpoint.hostPort == endpoint.hostPort }
                    if (runtime != null) {
                        runtime.state = EndpointState.OPEN
                        // With a 30 s cooldown the node reopens for probing 30000 ms later; a
                        // negative value becomes 0, so the next pick already sees it HALF_OPEN.
                        runtime.openUntilElapsedMs =
                            SystemClock.elapsedRealtime() +
                            max(cooldownSecondsProvider(), 0L) * 1_000L
                        failedEvent = EndpointFailedEvent(
                            baseUrl = baseUrlProvider(),
                            hostPort = endpoint.hostPort,
                            reason = "code=$code,message=$message"
                        )
                    }
                }
            }

            // Debug mode switches once to the fixed endpoint; if that is already current, result
            // stays null.
            if (debugMode) {
                val debugFixed = defaultEndpoint()
                if (currentEndpoint?.hostPort == debugFixed.hostPort) {
                    Logger.warn(TAG, "debug endpoint cycle failed endpoint=${debugFixed.hostPort}, no further switch")
                } else {
                    currentEndpoint = debugFixed
                    debugEndpointActive = true
                    endpointCycleCount += 1
                    Logger.warn(TAG, "switch to debug endpoint=${debugFixed.hostPort}, cycle=$endpointCycleCount")
                    logSnapshot("switch_to_debug")
                    result = debugFixed
                }
            } else if (endpointCycleCount >= max(runtimes.size, 1)) {
                Logger.warn(TAG, "endpoint cycle exhausted count=$endpointCycleCount, size=${runtimes.size}")
            } else {
                // The failed node is now OPEN, so other HEALTHY or HALF_OPEN nodes win; only when
                // all are OPEN can it be picked again.
                result = pickEndpoint()
                currentEndpoint = result
                debugEndpointActive = false
                endpointCycleCount += 1
                Logger.warn(TAG, "switch endpoint=${result.hostPort}, cycle=$endpointCycleCount/${runtimes.size}")
                logSnapshot("switch_after_cycle_failure")
            }
        }
        failedEvent?.let(EventBus::post)
        return result
    }

    /**
     * 当前端点半开探测成功后，将对应节点从 HALF_OPEN 恢复为 HEALTHY。
     */
    fun onHalfOpenProbeSucceeded() {
        var recoveredEvent: EndpointRecoveredEvent? = null
        synchronized(lock) {
            // Returning inside the inline synchronized block leaves the method without posting an
            // event.
            val endpoint = currentEndpoint ?: return
            val runtime = runtimes.firstOrNull { it.endpoint.hostPort == endpoint.hostPort } ?: return
            // Only a HALF_OPEN node recovers; an OPEN node still cooling down is not closed early.
            if (runtime.state == EndpointState.HALF_OPEN) {
                runtime.state = EndpointState.HEALTHY
                runtime.openUntilElapsedMs = 0L
                Logger.info(TAG, "half-open probe succeeded endpoint=${endpoint.hostPort}")
                recoveredEvent = EndpointRecoveredEvent(
                    baseUrl = baseUrlProvider(),
                    hostPort = endpoint.hostPort
                )
            }
        }
        recoveredEvent?.let(EventBus::post)
    }

    /** 返回当前端点；没有时按当前策略选取，但不开始新一轮播放。 */
    fun getActiveEndpoint(): TtsEndpoint {
        // The choice is not stored and the cycle count is untouched, so repeated calls can return
        // different endpoints; debug mode skips the refresh.
        return synchronized(lock) {
            currentEndpoint ?: if (debugMode) {
                defaultEndpoint()
            } else {
                refreshRegionEndpoints()
                pickEndpoint()
            }
        }
    }

    /**
     * Caller holds the lock; expired OPEN nodes become HALF_OPEN first, then HEALTHY, HALF_OPEN
     * and OPEN tiers are tried in that order, and the default endpoint is used only when there are
     * no nodes.
     */
    private fun pickEndpoint(): TtsEndpoint {
        val now = SystemClock.elapsedRealtime()
        runtimes.forEach { runtime ->
            if (runtime.state == EndpointState.OPEN && now >= runtime.openUntilElapsedMs) {
                runtime.state = EndpointState.HALF_OPEN
            }
        }
        val healthy = runtimes.filter { it.state == EndpointState.HEALTHY }
        val halfOpen = runtimes.filter { it.state == EndpointState.HALF_OPEN }
        val picked = pickLowestWeight(healthy)
            ?: pickLowestWeight(halfOpen)
            ?: pickLowestWeight(runtimes.filter { it.state == EndpointState.OPEN })
        return picked?.endpoint ?: defaultEndpoint()
    }

    /**
     * Returns the candidate with the greatest weight; the strict > keeps the earliest on ties,
     * e.g. weights [2, 5, 5] give the first 5; an empty list gives null.
     */
    private fun pickLowestWeight(candidates: List<EndpointRuntime>): EndpointRuntime? {
        var best: EndpointRuntime? = null
        candidates.forEach { candidate ->
            if (best == null || candidate.endpoint.weight > best!!.endpoint.weight) {
                best = candidate
            }
        }
        return best
    }

    private fun refreshRegionEndpoints() {
        // Drops blank hosts and ports outside 1..65535; if nothing is left, the Reader's host and
        // port become the single node.
        var endpoints = regionEndpointsProvider().filter { it.host.isNotBlank() && it.port in 1..65535 }
        if (endpoints.isEmpty()) {
            endpoints = listOf(TtsEndpoint(Reader.hostProvider.invoke(), Reader.portProvider.invoke()))
        }

        // The signature covers order, host-port and weight, so reordering or a changed weight
        // counts as a new list.
        val regionSignature = endpoints.joinToString("|") { "${it.hostPort}:${it.weight}" }
        if (regionSignature == lastRegionSignature) return
        lastRegionSignature = regionSignature

        // Rebuilding discards all breaker state and ends the current round.
        runtimes = endpoints.map { EndpointRuntime(endpoint = it) }
        currentEndpoint = null
        debugEndpointActive = false
        endpointCycleCount = 0
        Logger.info(TAG, "region endpoints refreshed count=${runtimes.size}")
    }

    /**
     * Logs the current endpoint separately from the remaining nodes, with each OPEN node's
     * remaining cooldown.
     */
    private fun logSnapshot(reason: String) {
        val now = SystemClock.elapsedRealtime()
        val current = currentEndpoint
        val hostPort = current?.hostPort

        // The fixed debug endpoint has no node, so in that case every region node is listed among
        // the others.
        val matchedRuntime = if (!debugEndpointActive) {
            runtimes.firstOrNull { it.endpoint.hostPort == hostPort }
        } else null
        val currentLabel = when {
            current == null -> "none"
            debugEndpointActive -> "{" +
                "host=${current.host},port=${current.port},weight=${current.weight},state=FIXED,source=DEBUG}"
            else -> "{" +
                "host=${current.host},port=${current.port},weight=${current.weight},state=${matchedRuntime?.state ?: "UNKNOWN"},source=REGION}"
        }
        val nodeLabels = runtimes
            .filter { if (!debugEndpointActive) it.endpoint.hostPort != hostPort else true }
            .joinToString(prefix = "[", postfix = "]") {
                """{host=${it.endpoint.host},port=${it.endpoint.port},weight=${it.endpoint.weight},state=${it.state},cooldownRemainingMs=${if (it.state == EndpointState.OPEN) max(it.openUntilElapsedMs - now, 0L) else 0L},source=REGION}"""
            }
        Logger.info(
            TAG,
            "endpointSnapshot reason=$reason,debugMode=$debugMode,current=$currentLabel,otherNodes=$nodeLabels"
        )
    }

    private class WeightDescendingComparator : Comparator<DebugEndpointInfo> {
        override fun compare(o1: DebugEndpointInfo, o2: DebugEndpointInfo): Int {
            // 降序：weight 大的在前
            return compareValues(o2.weight, o1.weight)
        }
    }

    /**
     * Same result as getCurrentPort.
     */
    fun getPort(): Int {
        return getCurrentPort()
    }

    fun getPortNumber(): Int {
        return getCurrentPort()
    }

    /**
     * Can start a playback round as a side effect when none is running.
     */
    fun getCurrentPort(): Int {
        return synchronized(lock) { currentOrStartEndpoint().port }
    }

    fun getCurrentHost(): String {
        return synchronized(lock) { currentOrStartEndpoint().host }
    }

    /**
     * Same result as getCurrentHost.
     */
    fun getActiveHost(): String {
        return getCurrentHost()
    }

    fun getHostName(): String {
        return getCurrentHost()
    }

    /** Re-reads the region's endpoints (e.g. after the domain config changed). */
    fun refresh() = synchronized(lock) { refreshRegionEndpoints() }
}
