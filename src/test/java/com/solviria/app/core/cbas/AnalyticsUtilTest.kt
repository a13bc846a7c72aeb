/*
 * Sends one click event through AnalyticsUtil into a local stat server and checks what arrives. An
 * ELK handler is configured with the server's base URL and fixed static and dynamic data. It is
 * installed in ElkHandlerHolder and a user id is set before tracking, and flush pushes the queued
 * event out. After each test the user id is reset and the server stopped.
 */
package com.solviria.app.core.cbas

import android.app.Application
import android.os.Looper
import com.solviria.mid.elk.model.EventCommonData
import elk.ElkHandlerHolder
import elk.ReadinElkHandler
import elk.common.CommonDynamicData
import elk.common.CommonStaticData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stat.StatServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AnalyticsUtilTest {
    /**
     * Started at construction, so its base URL exists before the handler is configured with it.
     */
    private val stat = StatServer().start()

    @After
    fun tearDown() {
        // Clears the user id set by the test so it is not attached to later events.
        AnalyticsUtil.setUserId("")
        stat.stop()
    }

    @Test
    fun pageEventReachesTheStatService() {
        val elk = ReadinElkHandler(RuntimeEnvironment.getApplication()).apply {
            init(ReadinElkHandler.Params(
                elkReportUrl = stat.baseUrl,
                commonStaticData = CommonStaticData(
                    EventCommonData.UserAgent("readify", "1.0"), EventCommonData.Device("brand", "model"),
                    EventCommonData.OS("android", "15"), "en",
                ),
                commonDynamicData = CommonDynamicData("device-1", "", 0),
            ))
        }
        ElkHandlerHolder.setHandler(elk)
        AnalyticsUtil.setUserId("u7")

        AnalyticsUtil.trackClick("rdify_ainvest_voice_voiceSelect_voiceCardList", mapOf("name" to "Ava"))
        elk.flush()
        // Delivery is asynchronous, so this loop idles the main looper and polls every 20 ms, for
        // up to 5 seconds, until the server has received an event.
        val end = System.currentTimeMillis() + 5000
        while (stat.events.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        val event = stat.events.single()
        assertEquals("rdify_ainvest_voice_voiceSelect_voiceCardList", event["eventType"])
        // The user id set earlier is merged into the event's own values next to name.
        assertEquals(mapOf("name" to "Ava", "userId" to "u7"), event["eventValue"])
    }
}
