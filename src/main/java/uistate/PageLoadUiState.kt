package uistate

/** A web page's load: the address to open, or the timeout that ended waiting for it. */
sealed class PageLoadUiState {
    data class LoadUrlUiState(private val url: String) : PageLoadUiState() {
        fun webUrl(): String = url
    }

    object TimeoutUiState : PageLoadUiState()
}
