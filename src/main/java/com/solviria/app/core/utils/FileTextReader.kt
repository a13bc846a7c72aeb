package com.solviria.app.core.utils

import java.io.File
import java.security.MessageDigest

/** MD5 digests of texts and files, as lower-case hex. */
object FileTextReader {
    fun toMd5(text: String): String = hex(MessageDigest.getInstance("MD5").digest(text.toByteArray()))

    /** The file's md5, or null when it can't be read. */
    fun read(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        hex(digest.digest())
    }.getOrNull()

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
