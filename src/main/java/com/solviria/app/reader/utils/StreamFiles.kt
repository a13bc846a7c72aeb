package com.solviria.app.reader.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.InputStream

/** Copies the stream into [file] (replacing it) on the IO dispatcher, then closes the stream. */
suspend fun InputStream.copyToFile(file: File) = withContext(Dispatchers.IO) {
    use { input -> file.outputStream().use { input.copyTo(it) } }
}
