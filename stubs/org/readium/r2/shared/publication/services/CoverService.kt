// Stand-in for the Readium toolkit's cover service (not served): a publication's cover bitmap,
// scaled down to fit a size.
package org.readium.r2.shared.publication.services

import android.graphics.Bitmap
import android.util.Size
import org.readium.r2.shared.publication.Publication

/** Gives a publication's cover; a parser that finds one registers it. */
interface CoverService : Publication.Service {
    suspend fun cover(): Bitmap?
}

suspend fun Publication.cover(): Bitmap? = findService(CoverService::class)?.cover()

/** The cover scaled down, keeping its ratio, to fit in [maxSize]; never scaled up. */
suspend fun Publication.coverFitting(maxSize: Size): Bitmap? {
    val cover = cover() ?: return null
    val scale = minOf(1.0, maxSize.width.toDouble() / cover.width, maxSize.height.toDouble() / cover.height)
    if (scale >= 1.0) return cover
    return Bitmap.createScaledBitmap(cover, (cover.width * scale).toInt().coerceAtLeast(1), (cover.height * scale).toInt().coerceAtLeast(1), true)
}
