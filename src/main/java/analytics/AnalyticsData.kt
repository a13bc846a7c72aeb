/*
 * A sealed base holds the event name and its parameter map. Six subclasses share that shape and
 * differ only in class, so a when over AnalyticsData can be exhaustive. Each subclass defaults its
 * parameters to an empty map.
 */
package analytics

/** An event the reader emits ([com.solviria.app.reader.Reader.emitAnalytics]) for the app to report. */
sealed class AnalyticsData(val eventName: String, val eventParams: Map<String, Any>)

class AnalyticsEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)

class ReaderEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)

class ClickEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)

class ShowEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)

class ListenEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)

class ResultEvent(eventName: String, eventParams: Map<String, Any> = emptyMap()) : AnalyticsData(eventName, eventParams)
