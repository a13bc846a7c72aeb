/*
 * Contract for event logging: record one event, and flush buffered events.
 */
package elk

interface ElkHandler {

    fun logEvent(
        eventType: String,
        eventValue: Map<String, Any>?,
        needNetInfo: Boolean
    )


    fun flush()
}
