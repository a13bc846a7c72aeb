/*
 * Prepares a book file for upload by emitting Preparing and then one final state on the IO
 * dispatcher. The final state is Failed when the path is not a non-empty regular file. Otherwise
 * it is Ready with the file, its hex md5 and its length.
 */
package com.solviria.app.reader.manager.conversion.preparation

import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** Gets a book file ready to upload (for sharing or conversion): checks it and takes its md5. */
class UploadPreparationUseCase(private val repository: Any) {

    sealed class State {
        object Preparing : State()
        data class Ready(val bookId: String, val file: File, val md5: String, val size: Long) : State()
        data class Failed(val reason: String) : State()
    }

    fun upload(bookId: String, bookFilePath: String): Flow<State> = flow {
        emit(State.Preparing)
        val file = File(bookFilePath)
        // A missing path, a directory, or a zero-byte file all fail here before any hashing is
        // done.
        if (!file.isFile || file.length() == 0L) {
            emit(State.Failed("no book file at $bookFilePath"))
            return@flow
        }
        emit(State.Ready(bookId, file, md5(file), file.length()))
    }.flowOn(Dispatchers.IO)

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            // The file is read in 8 KB chunks, so large books are not held in memory whole.
            while (true) {
                val n = input.read(buffer)
                if (n < 0) break
                digest.update(buffer, 0, n)
            }
        }
        // Each digest byte becomes two lowercase hex digits, giving 32 characters in all.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
