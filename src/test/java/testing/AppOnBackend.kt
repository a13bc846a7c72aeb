package testing

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import backend.BackendServer
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.di.AppContainer
import com.solviria.app.reader.preference.navigatorPreferencesDataStore
import com.solviria.app.reader.preference.readerDataStore
import androidx.datastore.preferences.core.edit
import environment.ConfigRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.solviria.app.reader.tts.MediaService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * The backend stand-in for a test class, with the app's service host pointed at it before
 * Robolectric creates the app: call [start] from @BeforeClass and [stop] from @AfterClass.
 */
object AppOnBackend {
    lateinit var server: BackendServer

    /** The port the first class's server took: later classes' servers take it again, as the app's clients (built once a JVM) keep it. */
    private var port = 0

    fun start() {
        server = BackendServer().start(port).also { port = it.port }
        System.setProperty(ConfigRegistry.HOST_PROPERTY, "127.0.0.1")
        System.setProperty("app.services.ai.port", server.baseUrl.substringAfterLast(':').trimEnd('/'))
    }

    fun stop() {
        server.stop()
        System.clearProperty(ConfigRegistry.HOST_PROPERTY)
        System.clearProperty("app.services.ai.port")
    }

    /** The running app's container. */
    fun container(): AppContainer = BaseApp.getInstance().getAppContainer() as AppContainer

    /** Waits up to 10 s for [value] while the main thread runs what the app posts to it. */
    fun <T> awaitOnMain(value: () -> T?): T = pollOnMain(10_000, value) ?: throw AssertionError("timed out")

    /** [value] once it is there, or null after [timeoutMs], while the main thread runs what the app posts to it. */
    fun <T> pollOnMain(timeoutMs: Long, value: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        return null
    }

    private val activities = mutableListOf<ActivityController<*>>()

    /** [controller], destroyed by [settle]. */
    fun <T : ActivityController<*>> closedAfterTest(controller: T): T = controller.also { activities += it }

    /**
     * Waits for the reader preference writes the test queued: the reader writes from main-thread
     * coroutines, and one left queued when the test ends goes with the main looper's queue and
     * holds up the store's writes for the rest of the JVM. The activities [closedAfterTest] names
     * are destroyed first, so that their view models stop writing. Call it from @After.
     */
    fun settle() {
        activities.onEach { runCatching { it.pause().stop().destroy() } }.clear()
        services.onEach { it.destroy() }.clear()
        // Twice: a write the app queued while the first one waited is done before the second ends.
        for (round in 1..2) {
            val write = CoroutineScope(Dispatchers.IO).launch { BaseApp.getInstance().readerDataStore.edit { }; BaseApp.getInstance().navigatorPreferencesDataStore.edit { } }
            awaitOnMain { write.isCompleted.takeIf { it } }
        }
    }

    private val services = mutableListOf<ServiceController<MediaService>>()

    /** The system binds the app's media service (read aloud's session) when the app asks for it; [settle] destroys it. */
    fun bindMediaService(): MediaService {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.buildService(MediaService::class.java).create().also { services += it }.get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent(app, MediaService::class.java), ComponentName(app, MediaService::class.java), service.onBind(Intent()),
        )
        return service
    }
}
