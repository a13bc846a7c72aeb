package library

import image.CoverImage

/** The open book's cover as the library shows it: its image, the placeholder, and the fallback. */
data class LibraryHolder(
    val coverUri: CoverImage,
    val coverPlaceHolder: CoverImage,
    val fallbackCover: CoverImage,
    val widthPx: Int = 0,
    val heightPx: Int = 0,
) {
    val coverImage: CoverImage get() = coverUri
    val cover: CoverImage get() = coverUri
    val placeholderCover: CoverImage get() = coverPlaceHolder
    val errorCover: CoverImage get() = fallbackCover
}
