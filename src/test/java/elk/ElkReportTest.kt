/*
 * Tests the event reporter against a local stat server. Each test builds a handler aimed at a URL,
 * logs events, flushes, then polls until the server has recorded enough events. JUnit makes a new
 * instance, and so a new server, for each test, and the server is started before and stopped after
 * it. The second test first sends to a port that refuses connections, then switches the URL and
 * expects both events in logging order.
 */
package elk

import android.app.Application
import android.os.Looper
import com.solviria.mid.elk.model.EventCommonData
import elk.common.CommonDynamicData
import elk.common.CommonStaticData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stat.StatServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ElkReportTest {
    private val stat = StatServer()

    @Before
    fun setUp() {
        stat.start()
    }

    @After
    fun tearDown() = stat.stop()

    private fun handler(url: String) = ReadinElkHandler(RuntimeEnvironment.getApplication()).apply {
        init(ReadinElkHandler.Params(
            elkReportUrl = url,
            commonStaticData = CommonStaticData(
                EventCommonData.UserAgent("readify", "1.0"), EventCommonData.Device("brand", "model"),
                EventCommonData.OS("android", "15"), "en",
            ),
            commonDynamicData = CommonDynamicData("device-1", "u1", 1),
        ))
    }

    /** Waits for the reporter's pool thread, running the main looper for its callbacks. */
    private fun awaitEvents(count: Int) {
        // The poll stops after five seconds without failing by itself. A shortfall shows up in the
        // assertions below, for example single() throwing on an empty list.
        val end = System.currentTimeMillis() + 5000
        while (stat.events.size < count && System.currentTimeMillis() < end) {
            // Under Robolectric, tasks posted to the main looper only run when the test idles it.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun reportsEventsToTheStatService() {
        val elk = handler(stat.baseUrl)
        elk.logEvent("book_open", mapOf("bookId" to "b1"), needNetInfo = false)
        elk.flush()
        awaitEvents(1)

        val event = stat.events.single()
        assertEquals("book_open", event["eventType"])
        assertEquals(mapOf("bookId" to "b1"), event["eventValue"])
        assertEquals("u1", event["userId"])
    }

    @Test
    fun failedBatchIsSentAgainOnTheNextFlush() {
        // Port 1 on loopback is expected to refuse the connection, so this first flush fails.
        val elk = handler("http://127.0.0.1:1")
        elk.logEvent("first", null, needNetInfo = false)
        elk.flush()
        // The sleep and idle let the failing attempt run its course before the URL is switched.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()

        elk.updateElkReportUrl(stat.baseUrl)
        elk.logEvent("second", null, needNetInfo = false)
        elk.flush()
        awaitEvents(2)

        // The order shows the batch that failed earlier goes out ahead of the new event, not
        // merely that both arrive.
        assertEquals(listOf("first", "second"), stat.events.map { it["eventType"] })
    }
}
