package com.solviria.app.page.search.normal.fragment.result.traditional

import image.CoverImage
import lh.BookCover

/** The picture a cover shows. */
internal val BookCover.image: CoverImage get() = cover

/** The address of a loaded picture; empty for a resource or a colour. */
internal val CoverImage.url: String get() = (this as? CoverImage.CoverUrl)?.path.orEmpty()
