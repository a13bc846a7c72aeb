// Part of the backend stand-in (BackendServer): the file service's chunked upload (UploadApi). It
// keeps each upload's chunks by uuid, so a broken upload resumes after the last chunk it holds,
// and on commit joins them into a stored file, kept with what the uploader named it by (its uuid,
// e.g. a book file's md5, and its bizId, e.g. the book's id).
package backend

import java.util.Base64

class Uploads(private val baseUrl: () -> String) {
    private class Upload(val uuid: String, val totalChunks: Int, val bizId: String, val chunks: MutableMap<Int, ByteArray> = sortedMapOf())

    private val uploads = mutableMapOf<String, Upload>()
    /** Committed files by file id. */
    val files = mutableMapOf<String, ByteArray>()
    private val fileIds = mutableMapOf<String, String>()
    /** Each committed file's bizId and uuid, by file id. */
    val names = mutableMapOf<String, Pair<String, String>>()
    /** Called with each committed file. */
    var onCommitted: (fileId: String, bytes: ByteArray) -> Unit = { _, _ -> }

    fun route(method: String, path: String, body: Any?): Pair<Int, Any?>? {
        if (method != "POST" || !path.startsWith("/api/files/upload/")) return null
        val map = body as? Map<*, *> ?: emptyMap<Any, Any>()
        return when (path.removePrefix("/api/files/upload/")) {
            "init" -> {
                val uuid = map["uuid"].toString()
                val total = (map["totalChunks"] as? Number)?.toInt() ?: return failAnswer(400, "totalChunks missing")
                val upload = uploads.getOrPut(uuid) { Upload(uuid, total, map["bizId"]?.toString().orEmpty()) }
                // The last index of the unbroken run of chunks held so far.
                var current = -1
                while (upload.chunks.containsKey(current + 1)) current++
                val status = when { fileIds.containsKey(uuid) -> 2; current >= 0 -> 1; else -> 0 }
                okAnswer(mapOf("uploadId" to uuid, "currentIndex" to current, "uploadStatus" to status))
            }
            "chunk" -> {
                val upload = uploads[map["uploadId"]] ?: return failAnswer(404, "upload not found")
                val index = (map["index"] as? Number)?.toInt() ?: -1
                if (index !in 0 until upload.totalChunks) return failAnswer(400, "chunk index out of range")
                upload.chunks[index] = Base64.getDecoder().decode(map["data"].toString())
                okAnswer(null)
            }
            "commit" -> {
                val upload = uploads[map["uploadId"]] ?: return failAnswer(404, "upload not found")
                if (upload.chunks.size != upload.totalChunks) return failAnswer(409, "chunks missing")
                val fileId = fileIds.getOrPut(upload.uuid) { "f${fileIds.size + 1}" }
                val bytes = upload.chunks.values.fold(ByteArray(0)) { all, chunk -> all + chunk }
                files[fileId] = bytes
                names[fileId] = upload.bizId to upload.uuid
                onCommitted(fileId, bytes)
                okAnswer(mapOf("fileId" to fileId, "fileUrl" to "${baseUrl()}files/$fileId"))
            }
            else -> null
        }
    }
}
