package header

/** Gives the request headers that the app sends, for pages that make their own requests. */
interface HeaderProvider {
    fun headers(): Map<String, Any>
}
