package events

/** Posted on the event bus with the new version's name when the user starts an app update. */
interface UpdateVersionEvent {
    fun post(versionName: String)
}
