package details

/** Open state of the `<details>` blocks of each chapter; a block not toggled keeps its default. */
object DetailsOpenState {
    private val toggled = mutableMapOf<Pair<Int, Int>, Boolean>()

    @Synchronized
    fun isOpen(chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean): Boolean =
        toggled[chapterIdx to detailsIdx] ?: defaultOpen

    @Synchronized
    fun toggle(chapterIdx: Int, detailsIdx: Int, defaultOpen: Boolean) {
        toggled[chapterIdx to detailsIdx] = !isOpen(chapterIdx, detailsIdx, defaultOpen)
        state.AppState.notifyDetailsToggled(chapterIdx, detailsIdx, defaultOpen)
    }
}
