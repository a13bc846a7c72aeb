package com.solviria.app.data.repository.search.handler.search.strategy

import java.io.IOException
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Reads a search's server-sent events: each `data:` line holds one JSON object, whose "event"
 * names it. Blocks until the stream ends; [onEvent] returns false to stop reading.
 */
internal class SseEventReader(private val client: OkHttpClient) {
    @Volatile
    private var call: Call? = null

    fun read(request: Request, onEvent: (JSONObject) -> Boolean) {
        val call = client.newCall(request.newBuilder().header("Accept", "text/event-stream").build())
        this.call = call
        call.execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val source = response.body!!.source()
            while (true) {
                val line = source.readUtf8Line() ?: break
                if (!line.startsWith("data:")) continue
                val data = line.removePrefix("data:").trim()
                if (data.isEmpty()) continue
                if (!onEvent(JSONObject(data))) break
            }
        }
    }

    fun cancel() {
        call?.cancel()
    }
}
