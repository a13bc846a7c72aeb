package event

/** App-wide events on the event bus: the classics page's book title and category, and a refresh. */
interface AppEvents {
    fun sendTitle(title: String)
    fun sendCategory(category: String?)
    fun refresh()
}
