package org.readium.navigator.media.common

import android.net.Uri

/** What a media session shows of the book being read when the book gives nothing better. */
data class MediaMetadata(
    val title: String? = null,
    val artworkUri: Uri? = null,
)
