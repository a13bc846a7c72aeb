package pagestate

/** A page's busy state: [Loading] with show true brings up the loading dialog, false takes it down. */
sealed class PageState {
    data class Loading(val show: Boolean) : PageState()
}
