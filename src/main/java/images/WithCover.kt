package images

import image.CoverImage
import lh.BookCover

/** The same cover with another image to show; placeholder and error stay. */
fun BookCover.withCover(cover: CoverImage): BookCover = copy(cover = cover)
