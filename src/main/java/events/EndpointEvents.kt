package events

/** Posted when a speech service endpoint fails, with why. */
data class EndpointFailedEvent(
    val baseUrl: String,
    val hostPort: String,
    val reason: String,
)

/** Posted when a failed speech service endpoint answers again. */
data class EndpointRecoveredEvent(
    val baseUrl: String,
    val hostPort: String,
)
