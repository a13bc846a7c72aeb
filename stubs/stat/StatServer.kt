// Stand-in for the stat service that the event reporters (HttpEventReporter, via ElkEventReporter)
// post to: a small HTTP server on localhost that takes `POST /hxmLog/readify/report` with a
// form field `log` holding a JSON array of events, records each event, and answers {"code":0}
// (or a non-zero code for a batch it can't read).
package stat

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class StatServer {
    private val adapter = Moshi.Builder().build().adapter(Any::class.java)
    private var server: HttpServer? = null

    /** Every event received this run, in order, as the JSON objects sent. */
    val events = CopyOnWriteArrayList<Map<*, *>>()

    val port: Int get() = server?.address?.port ?: -1
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(port: Int = 0): StatServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/hxmLog/readify/report") { ex ->
            val form = ex.requestBody.readBytes().toString(Charsets.UTF_8).split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val batch = runCatching { adapter.fromJson(form["log"].orEmpty()) as? List<*> }.getOrNull()
                ?.filterIsInstance<Map<*, *>>()
            val answer = if (ex.requestMethod != "POST" || batch == null || batch.any { it["eventType"] == null }) {
                """{"code":400,"message":"bad batch"}"""
            } else {
                events.addAll(batch)
                """{"code":0,"message":"ok","data":${batch.size}}"""
            }
            val bytes = answer.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }
}
