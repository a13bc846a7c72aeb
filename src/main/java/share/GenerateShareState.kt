package share

/** The "generating share" dialog: shown while [isShowing], with the work's [progress] in percent. */
data class GenerateShareState(val isShowing: Boolean, val progress: Int = 0) {
    val isShow: Boolean get() = isShowing
}
