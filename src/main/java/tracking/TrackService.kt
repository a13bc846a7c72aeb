package tracking

import org.json.JSONObject

/** Event-bus interface: a web page's tracking event, with its properties. */
interface TrackService {
    fun track(eventName: String, properties: JSONObject?)
}
