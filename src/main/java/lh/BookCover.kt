package lh

import image.CoverImage

/** An image to show, with what shows while it loads and what shows when it fails. */
data class BookCover(
    val cover: CoverImage = CoverImage.CoverUrl(""),
    val placeholder: CoverImage? = null,
    val error: CoverImage? = null,
    /** Load size in pixels; 0 leaves the scaling to the view. */
    val size: Int = 0,
) {
    /** What the loader loads. */
    val source: CoverImage get() = cover

    /** False for an empty address, which shows the placeholder. */
    fun hasCover(): Boolean = (cover as? CoverImage.CoverUrl)?.path?.isNotEmpty() ?: true

    /** No picture to show: the views beside it take its place. */
    fun isHidden(): Boolean = !hasCover()
}
