package skeletonscreen

/** Placeholder rows shown in a list while its content loads. */
interface SkeletonScreen {
    fun show()
    fun hide()
}
