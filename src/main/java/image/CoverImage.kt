package image

import androidx.annotation.ColorInt

/** What an image view shows: a loaded picture, a resource, or a plain colour. */
sealed class CoverImage {
    /** A URL or a local file path. */
    data class CoverUrl(val path: String) : CoverImage()

    /** A drawable or colour resource. */
    data class CoverPlaceholder(val resId: Int) : CoverImage()

    data class Color(@ColorInt val color: Int) : CoverImage()
}
