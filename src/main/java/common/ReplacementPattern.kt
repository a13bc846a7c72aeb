package common

/** Matches an image tag in chapter content; group 1 is its src. */
object ReplacementPattern {
    const val pattern = "<img[^>]*src=['\"]([^'\"]*)['\"][^>]*>"
}
