/*
 * Caches an EPUB image resource as a file in the app cache directory, reusing an existing
 * non-empty copy and otherwise copying the resource stream into it.
 */
package com.solviria.app.reader.page

import com.solviria.reader.nativ.legado.data.entities.Book
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import loader.ChapterDocumentLoader

/**
 * proto getImage 业务实现：
 * 1. ChapterDocumentLoader 读取图片资源流
 * 2. 写入 cacheDir 缓存文件并返回 File 对象；已缓存且非空时直接返回
 * 资源不存在时抛出 FileNotFoundException。
 */
suspend fun cacheImage(src: String, book: Book): File {
    // The source hash keeps names distinct, and the last path segment is cut to 40 characters, so
    // "img/cover.jpg" becomes "<hash>_cover.jpg".
    val safeName = "${src.hashCode()}_${src.substringAfterLast('/').take(40)}"
    val cacheDir = ReaderRepository.getMediaServiceApp().cacheDir
    val target = File(cacheDir, "epub_img_$safeName")
    // A zero-length file is treated as missing and is written again.
    if (target.exists() && target.length() > 0) {
        return target
    }
    val stream = ChapterDocumentLoader.openResourceStream(book, src)
        ?: throw FileNotFoundException("EPUB image not found src=$src")

    try {
        stream.use { input ->
            FileOutputStream(target).use { output ->
                input.copyTo(output)
            }
        }
    } catch (e: Throwable) {
        // Removes the partial file so a later call cannot return a truncated image as cached.
        target.delete()
        throw e
    }
    return target
}
