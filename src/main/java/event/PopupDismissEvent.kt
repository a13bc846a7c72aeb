package event

/** Tells the home page's subscribers that its popup was closed. */
interface PopupDismissEvent {
    fun post()
}
