package tracking

import event.EventApi

/** [tracker.BaseEventTracker] as the collection trackers call it: [category] and [track]. */
abstract class BaseEventTracker(eventApi: EventApi) : tracker.BaseEventTracker(eventApi) {
    abstract fun category(): String

    override fun getCategory(): String = category()

    protected fun track(name: String, params: Map<String, Any?> = emptyMap()) = trackEventWithParams(name, params)
}
