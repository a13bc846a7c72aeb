package com.solviria.app.data.jsbridge

/** A web page's invoke call: the route URL and its options. */
class InvokeParams(private val url: String, private val options: InvokeOptions? = null) {
    fun url(): String = url
    fun options(): InvokeOptions? = options
}

/** After the route: close the page after a short delay, and/or reload it. */
class InvokeOptions(private val closeAfterDelay: Boolean? = null, private val reloadPage: Boolean? = null) {
    fun closeAfterDelay(): Boolean? = closeAfterDelay
    fun reloadPage(): Boolean? = reloadPage
}
