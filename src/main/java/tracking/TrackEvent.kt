package tracking

/** A named click or show event for the analytics tracker. */
data class TrackEvent(val name: String, val params: Map<String, Any> = emptyMap())
