package event

/** Where the app's analytics events go: each has a category, a name and its parameters. */
fun interface EventApi {
    fun send(category: String, name: String, params: Map<String, Any?>)
}
