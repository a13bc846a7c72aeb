package com.solviria.app.reader.tts.native_

import androidx.media3.common.MediaMetadata as Media3Metadata
import org.readium.navigator.media.common.MediaMetadata
import org.readium.r2.shared.publication.Publication

/**
 * What the media session shows while the native reader reads aloud: the book's title (or the
 * given one) and the given cover, and each chapter's title.
 */
class NativeTtsMediaMetadata(
    private val publication: Publication,
    private val defaultMetadata: MediaMetadata,
) {
    private val title: String? get() = defaultMetadata.title ?: publication.metadata.title

    fun publicationMetadata(): Media3Metadata = Media3Metadata.Builder()
        .setTitle(title)
        .setArtworkUri(defaultMetadata.artworkUri)
        .build()

    fun resourceMetadata(index: Int): Media3Metadata = Media3Metadata.Builder()
        .setTitle(publication.readingOrder.getOrNull(index)?.title ?: title)
        .setAlbumTitle(title)
        .setArtworkUri(defaultMetadata.artworkUri)
        .build()
}
