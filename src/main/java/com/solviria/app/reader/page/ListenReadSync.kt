package com.solviria.app.reader.page

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import avatar.AvatarState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import logging.Logger
import org.readium.r2.shared.publication.Locator

/** The reader screen as the listen-read sync sees it. */
interface ListenReadSyncHost {
    val isPdfReader: Boolean

    suspend fun canNavigateTo(locator: Locator): Boolean

    suspend fun isLocatorVisible(locator: Locator): Boolean

    suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean
}

/**
 * Keeps the page on what read-aloud is speaking. While the reader touches, searches, selects or
 * jumps (an intervention), or after a manual jump, the page stays put and the "back to reading"
 * overlay shows instead; playing from a place or resuming brings the following back.
 */
class ListenReadSyncManager {

    private val interventions = mutableSetOf<InterventionSource>()
    private var host: ListenReadSyncHost? = null
    private var started = false
    private var detached = false
    private var ttsActive = false
    private var lastTtsLocator: Locator? = null

    private val navigationEventFlow =
        MutableSharedFlow<Locator>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    /** Places the page should go to, to stay on the spoken text. */
    val navigationEvents: SharedFlow<Locator> = navigationEventFlow.asSharedFlow()

    private val overlayVisible = MutableStateFlow(false)

    /** Whether the overlay that leads back to the spoken text shows. */
    val visibilityFlow: StateFlow<Boolean> = overlayVisible.asStateFlow()

    val isFollowing: Boolean get() = started && ttsActive && !detached && interventions.isEmpty()

    fun start() {
        started = true
        refreshOverlay()
    }

    /** Takes [host] until [owner] is destroyed. */
    fun bind(owner: LifecycleOwner, host: ListenReadSyncHost) {
        this.host = host
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                if (this@ListenReadSyncManager.host === host) this@ListenReadSyncManager.host = null
            }
        })
    }

    fun setIntervention(source: InterventionSource, intervening: Boolean) {
        if (intervening) interventions += source else interventions -= source
        refreshOverlay()
    }

    fun setInterventionActive(source: InterventionSource, active: Boolean) = setIntervention(source, active)

    fun setIntervening(source: InterventionSource, intervening: Boolean) = setIntervention(source, intervening)

    /** The reader jumped elsewhere by hand: the page no longer follows until playing resumes from a place. */
    fun notifyManualJump(reason: String) {
        logEvent("manual jump: $reason")
        detached = true
        refreshOverlay()
    }

    fun onPlayFromLocator() {
        detached = false
        interventions.clear()
        refreshOverlay()
    }

    /** Follows the spoken text again, from where it is now. */
    suspend fun resumeSync() {
        detached = false
        interventions.clear()
        refreshOverlay()
        lastTtsLocator?.let { onTtsLocatorChanged(it) }
    }

    fun onLocatorChanged() {
        refreshOverlay()
    }

    fun updateTtsState(state: AvatarState) {
        ttsActive = state == AvatarState.Playing || state == AvatarState.Paused ||
            state == AvatarState.Loading || state == AvatarState.Preparing
        if (!ttsActive) detached = false
        refreshOverlay()
    }

    /** Read-aloud reached [locator]: the page follows it, when it may. */
    suspend fun onTtsLocatorChanged(locator: Locator) {
        lastTtsLocator = locator
        val host = host ?: return
        if (!isFollowing) return
        if (host.isLocatorVisible(locator)) {
            host.scrollTtsLocatorIntoComfortZone(locator)
        } else if (host.canNavigateTo(locator)) {
            navigationEventFlow.emit(locator)
        }
    }

    fun logEvent(message: String) {
        Logger.d(TAG, message)
    }

    private fun refreshOverlay() {
        overlayVisible.value = started && ttsActive && (detached || interventions.isNotEmpty())
    }

    private companion object {
        const val TAG = "ListenReadSync"
    }

    /** Read-aloud reached [locator]: the page follows it when following is on. */
    suspend fun sync(locator: Locator) = onTtsLocatorChanged(locator)
}
