/*
 * Reads an EPUB image's pixel dimensions without decoding its pixels, and falls back to 0x0 with a
 * log entry instead of failing.
 */
package com.solviria.app.reader.page

import android.graphics.BitmapFactory
import android.util.Size
import com.solviria.reader.nativ.legado.data.entities.Book
import loader.ChapterDocumentLoader
import logging.Logger

/**
 * proto getImageSize 业务实现：
 * 1. ChapterDocumentLoader 读取图片资源输入流
 * 2. BitmapFactory.decodeStream(inJustDecodeBounds = true) 只读 outWidth/outHeight
 * 3. 不分配像素 buffer
 *
 * 流为空或读取失败时返回 (0,0)，不抛错。
 */
suspend fun getImageSize(book: Book, src: String): Size {
    return try {
        val stream = ChapterDocumentLoader.openResourceStream(book, src)
            ?: return Size(0, 0).also {
                Logger.warn("NativeBoot", "EpubImageProvider.getImageSize: stream null src=$src")
            }
        stream.use { input ->
            val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // The returned bitmap is ignored because bounds-only decoding yields no bitmap; the
            // dimensions are written into opts instead.
            BitmapFactory.decodeStream(input, null, opts)
            // Decoding sets outWidth and outHeight to -1 when the data is not a readable image, so
            // coercing turns an undecodable resource into 0x0.
            val size = Size(opts.outWidth.coerceAtLeast(0), opts.outHeight.coerceAtLeast(0))
            Logger.info("NativeBoot", "EpubImageProvider.getImageSize src=$src size=${size.width}x${size.height}")
            return size
        }
    } catch (t: Throwable) {
        Logger.error("NativeBoot", "EpubImageProvider.getImageSize failed src=$src", t)
        return Size(0, 0)
    }

}
