package testing

import android.os.Looper
import backend.BackendServer
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.di.AppContainer
import environment.ConfigRegistry
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in for a test class, with the app's service host pointed at it before
 * Robolectric creates the app: call [start] from @BeforeClass and [stop] from @AfterClass.
 */
object AppOnBackend {
    lateinit var server: BackendServer

    fun start() {
        server = BackendServer().start()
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
}
