/*
 * The service owns at most one read-aloud session, held in a state flow that notifications, the
 * sleep timer and media controllers all read. The app binds through the companion bind, which
 * suspends until this service's Binder arrives and records the connection so that release can undo
 * it later. openSession closes any earlier session before it registers a new Media3 session built
 * over the navigator's player. stopSession removes and releases everything that session holds. A
 * started service with no session stops itself once release has dropped the bindings.
 */
package com.solviria.app.reader.tts

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import com.solviria.app.core.timer.TimerEvent
import com.solviria.app.core.timer.TimerServiceProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.readium.navigator.media.common.Media3Adapter
import org.readium.navigator.media.common.MediaNavigator
import org.readium.r2.shared.publication.Publication

/**
 * Keeps read-aloud going in the background. It holds the session (the navigator reading and the
 * Media3 session that shows it to the system) and hands it to the app through its binder.
 */
class MediaService : MediaSessionService() {

    /**
     * Ties a navigator to the Media3 session built over its player and to the publication it
     * reads.
     */
    class Session(
        val navigator: MediaNavigator<*, *, *>,
        val mediaSession: MediaSession,
        val publication: Publication,
    )

    /**
     * Null while nothing is being read; onGetSession, the timer handler, the notification and
     * release all check it.
     */
    private val mutableSession = MutableStateFlow<Session?>(null)
    /**
     * Filled by keep on each successful bind and emptied by release after it unbinds each entry.
     */
    private val connections = mutableListOf<ServiceConnection>()

    /**
     * An inner class so it can reach the session flow and the service's addSession and
     * removeSession.
     */
    inner class Binder : android.os.Binder() {

        /**
         * A read-only view, so callers can observe the session but cannot replace it.
         */
        fun sessionFlow(): StateFlow<Session?> = mutableSession.asStateFlow()

        /** Replaces any open session by one reading with [navigator]. */
        fun <N> openSession(navigator: N, publication: Publication, sessionId: String)
            where N : MediaNavigator<*, *, *>, N : Media3Adapter {
            // The old session is closed first, so only one session is ever registered with the
            // service.
            stopSession()
            // The navigator's Media3 player adapter backs the session; Media3 requires sessions in
            // one process to have distinct ids.
            val mediaSession = MediaSession.Builder(this@MediaService, navigator.asMedia3Player())
                .setId(sessionId)
                .build()
            // Registers the session with the service, which publishes it to controllers and asks
            // for notification updates.
            addSession(mediaSession)
            // Published last, so observers only ever see a session that is fully built and
            // registered.
            mutableSession.value = Session(navigator, mediaSession, publication)
        }

        fun stopSession() {
            val session = mutableSession.value ?: return
            // Cleared before the teardown, so the timer and onGetSession can no longer reach a
            // session that is being released; a second call then returns early.
            mutableSession.value = null
            removeSession(session.mediaSession)
            // The session is released before its player, and the navigator is closed last.
            session.mediaSession.release()
            session.mediaSession.player.release()
            session.navigator.close()
        }

        /** Lets go of the app's bindings; a service left without a session stops. */
        fun release() {
            connections.toList().forEach { application.unbindService(it) }
            connections.clear()
            // While a session is still open, the service keeps running even after losing all its
            // bindings.
            if (mutableSession.value == null) stopSelf()
        }

        /**
         * Called from onServiceConnected in bind, so that release can later unbind that
         * connection.
         */
        internal fun keep(connection: ServiceConnection) {
            connections += connection
        }
    }

    private val binder = Binder()
    /**
     * A main-thread scope for the timer collector, cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** The sleep timer's end ("TTS_STOP") stops what the session reads. */
    override fun onCreate() {
        super.onCreate()
        scope.launch {
            // Only a Finish event whose action is "TTS_STOP" pauses playback; other events are
            // ignored, and nothing happens when no session is open.
            TimerServiceProvider.getTimerService().events.collect { event ->
                if (event is TimerEvent.Finish && event.action == "TTS_STOP") mutableSession.value?.mediaSession?.player?.pause()
            }
        }
    }

    /**
     * Media controllers bind with the MediaSessionService action and get Media3's binder; any
     * other intent, such as the one from bind, gets this service's Binder.
     */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else binder

    /**
     * Every controller gets the one current session, or null, which refuses the connection, when
     * none is open.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        mutableSession.value?.mediaSession

    /**
     * Shows what is read (the item's title and author) in a notification, and keeps the service in
     * the foreground while it plays.
     */
    override fun onUpdateNotification(session: MediaSession, startInForegroundRequired: Boolean) {
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel that already exists changes nothing, so it is harmless to do this on
        // every update.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Read aloud", NotificationManager.IMPORTANCE_LOW))
        val metadata = session.player.mediaMetadata
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(metadata.title)
            .setContentText(metadata.artist)
            .setOngoing(session.player.playWhenReady)
            .build()
        // While playing, the notification is ongoing and the service runs in the foreground; once
        // paused, the service leaves the foreground but keeps the notification.
        if (session.player.playWhenReady) {
            startForeground(NOTIFICATION_ID, notification)
        } else {
            // DETACH keeps the notification on screen after leaving the foreground, and notify
            // then refreshes it with the paused state.
            stopForeground(STOP_FOREGROUND_DETACH)
            manager.notify(NOTIFICATION_ID, notification)
        }
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Removing the app's task ends reading and stops the service.
        binder.stopSession()
        stopSelf()
    }

    override fun onDestroy() {
        // The timer collector is cancelled before teardown, so it cannot pause a player that is
        // being released.
        scope.cancel()
        binder.stopSession()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "read_aloud"
        private const val NOTIFICATION_ID = 0x7475


        /**
         * Starting the service, not just binding it, keeps it alive after its bindings go, until
         * stop or stopSelf.
         */
        fun start(application: Application) {
            application.startService(Intent(application, MediaService::class.java))
        }

        fun stop(application: Application) {
            application.stopService(Intent(application, MediaService::class.java))
        }

        /** Binds to the service; fails when the service does not answer with its binder. */
        suspend fun bind(application: Application): Binder = suspendCancellableCoroutine { cont ->
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // Any binder that is not this service's Binder unbinds the connection and
                    // fails the waiting call with IllegalStateException.
                    val binder = service as? Binder
                    if (binder == null) {
                        application.unbindService(this)
                        cont.resumeWithException(IllegalStateException("MediaService gave no binder"))
                    } else {
                        // Recorded before resuming, so a later release unbinds this connection.
                        binder.keep(this)
                        cont.resume(binder)
                    }
                }

                // Disconnection is ignored; the recorded connection stays until release.
                override fun onServiceDisconnected(name: ComponentName?) = Unit
            }
            // BIND_AUTO_CREATE creates the service if it is not running; the coroutine resumes
            // only from onServiceConnected.
            application.bindService(Intent(application, MediaService::class.java), connection, Context.BIND_AUTO_CREATE)
        }
    }
}
