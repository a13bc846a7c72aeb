package com.solviria.app.core.cbas

import elk.ElkHandlerHolder

/**
 * The app's event reporting: each call hands one named event, with its values, to the ELK handler
 * set in [ElkHandlerHolder] (none set: the event is dropped). The many names are the pages'
 * (click, show, page view...); all report the same way.
 */
object AnalyticsUtil {

    @Volatile
    private var userId: String = ""

    /** The user the following events belong to; sent with each event as "userId". */
    fun setUserId(userId: String) {
        this.userId = userId
    }

    fun trackEvent(eventName: String, params: Map<String, Any> = emptyMap()) {
        val values = if (userId.isEmpty()) params else params + ("userId" to userId)
        ElkHandlerHolder.getHandler()?.logEvent(eventName, values, false)
    }

    fun trackEventWithParams(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun track(eventName: String, params: Map<String, Any> = emptyMap()) = trackEvent(eventName, params)
    fun trackClick(eventName: String, params: Map<String, Any> = emptyMap()) = trackEvent(eventName, params)
    fun trackShow(eventName: String) = trackEvent(eventName)
    fun trackPage(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun trackPageShow(eventName: String) = trackEvent(eventName)
    fun trackPageView(eventName: String) = trackEvent(eventName)
    fun logEvent(eventName: String, params: Map<String, Any> = emptyMap()) = trackEvent(eventName, params)
    fun logEventWithParams(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun logPageView(eventName: String) = trackEvent(eventName)
    fun reportEvent(eventName: String) = trackEvent(eventName)
    fun reportEvent(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun reportEventWithParams(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun reportClick(eventName: String) = trackEvent(eventName)
    fun reportClick(eventName: String, params: Map<String, Any>) = trackEvent(eventName, params)
    fun reportLongClick(eventName: String) = trackEvent(eventName)
    fun reportDrag(eventName: String) = trackEvent(eventName)
    fun reportExposure(eventName: String) = trackEvent(eventName)
}
