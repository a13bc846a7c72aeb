// Part of the backend stand-in (BackendServer): the reader fonts the server offers (ReaderApi
// getFontConfigs) and their files. Each font the code names is a copy of a font this machine has,
// served under the font's name.
package backend

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.security.MessageDigest

class Fonts(private val baseUrl: () -> String) {
    /** The families the reader names (ReaderFonts), each with the machine font it is a copy of. */
    private val files: Map<String, File> = listOf("Literata" to "DejaVuSerif.ttf", "TimesNewRoman" to "DejaVuSerif.ttf")
        .mapNotNull { (name, file) -> machineFont(file)?.let { name to it } }
        .toMap()

    fun route(method: String, path: String): Pair<Int, Any?>? =
        if (method == "GET" && path == "/api/reader/fonts") okAnswer(files.entries.mapIndexed { i, (name, file) ->
            mapOf(
                "id" to i + 1, "name" to name, "fontFamily" to name, "url" to "${baseUrl()}fonts/$name.ttf",
                "md5" to md5(file), "platform" to "Android", "sequence" to i + 1, "supportLanguages" to listOf("en"),
            )
        }) else null

    /** Answers GET /fonts/NAME.ttf with the font's bytes. */
    fun serve(ex: HttpExchange) {
        val file = files[ex.requestURI.path.removePrefix("/fonts/").removeSuffix(".ttf")]
        if (file == null) {
            ex.sendResponseHeaders(404, -1)
        } else {
            ex.responseHeaders.add("Content-Type", "font/ttf")
            ex.sendResponseHeaders(200, file.length())
            ex.responseBody.use { out -> file.inputStream().use { it.copyTo(out) } }
        }
        ex.close()
    }

    private fun machineFont(name: String): File? =
        File("/usr/share/fonts").walkTopDown().firstOrNull { it.isFile && it.name == name }

    private fun md5(file: File): String =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
}
