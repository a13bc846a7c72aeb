package lifecycle

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import sync.ReadingProgressSyncResult

/**
 * Watches the app going to the background. Each time it does, the reading progress left unsynced
 * is reported as a failed sync, so listeners push it all at once.
 */
class AppLifecycleManager {
    private val flow = MutableSharedFlow<ReadingProgressSyncResult>(extraBufferCapacity = 1)

    /** Call once from the main thread with the process's lifecycle owner. */
    fun register(owner: LifecycleOwner) {
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStop(owner: LifecycleOwner) {
                flow.tryEmit(ReadingProgressSyncResult(isSuccessful = false))
            }
        })
    }

    fun lifecycleFlow(): Flow<ReadingProgressSyncResult> = flow
}
