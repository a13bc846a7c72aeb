package callbacks

/** A fragment that may take the page's back press. */
interface ReaderCallbacks {
    fun shouldInterceptBack(): Boolean
}
