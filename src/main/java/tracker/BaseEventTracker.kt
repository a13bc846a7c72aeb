package tracker

import event.EventApi

/** A feature's event reporter: every event it sends carries its [getCategory]. */
abstract class BaseEventTracker(private val eventApi: EventApi) {
    abstract fun getCategory(): String

    protected fun trackEvent(name: String) = trackEventWithParams(name, emptyMap())

    protected fun trackEventWithParams(name: String, params: Map<String, Any?>) =
        eventApi.send(getCategory(), name, params)
}
