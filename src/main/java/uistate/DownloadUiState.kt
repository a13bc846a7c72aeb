package uistate

/** The third-party detail page's download / add-to-shelf button: waiting for the page, ready, busy, done. */
sealed class DownloadUiState {
    enum class ButtonState { LOADING, READY, DOWNLOADING, ADDED, FAILED }

    object Loading : DownloadUiState()
    object Ready : DownloadUiState()
    object Downloading : DownloadUiState()
    object Added : DownloadUiState()
    object Failed : DownloadUiState()

    /** Once the page has given its download info the button can be shown. */
    fun loadingSuccess(): Boolean = this != Loading

    fun buttonState(): ButtonState = when (this) {
        Loading -> ButtonState.LOADING
        Ready -> ButtonState.READY
        Downloading -> ButtonState.DOWNLOADING
        Added -> ButtonState.ADDED
        Failed -> ButtonState.FAILED
    }
}
