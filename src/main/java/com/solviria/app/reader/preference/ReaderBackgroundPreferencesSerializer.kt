/*
 * Converts ReaderBackgroundPreferences to and from a JSON string; it omits null fields when
 * writing and maps absent or JSON-null fields back to null when reading, so null fields come back
 * as null after a round trip.
 */
package com.solviria.app.reader.preference

import org.json.JSONObject
import org.readium.r2.navigator.preferences.BackgroundImage

object ReaderBackgroundPreferencesSerializer {
    fun fromJson(json: String): ReaderBackgroundPreferences {
        val root = JSONObject(json)
        val bgImageJson = root.optJSONObject("backgroundImage")
        // A missing image object gives null; inside it, a missing source or href, or a source name
        // not found in BackgroundImage.Source, throws, while absent positions default to 0.5.
        val backgroundImage = bgImageJson?.let {
            BackgroundImage(
                BackgroundImage.Source.valueOf(it.getString("source")),
                it.getString("href"),
                it.optDouble("positionX", 0.5),
                it.optDouble("positionY", 0.5)
            )
        }
        // Both checks are needed: a missing key or an explicit JSON null yields null instead of a
        // JSONException from getDouble.
        val bgImageOpacity = if (root.has("backgroundImageOpacity") && !root.isNull("backgroundImageOpacity")) {
            root.getDouble("backgroundImageOpacity")
        } else {
            null
        }
        // An out-of-range opacity such as 2.0 fails here, in the ReaderBackgroundPreferences init
        // check.
        return ReaderBackgroundPreferences(backgroundImage, bgImageOpacity)
    }

    fun toJson(prefs: ReaderBackgroundPreferences): String {
        val root = JSONObject()
        prefs.backgroundImage?.let { bg ->
            val obj = JSONObject()
            obj.put("source", bg.source.name)
            obj.put("href", bg.href)
            obj.put("positionX", bg.positionX)
            obj.put("positionY", bg.positionY)
            root.put("backgroundImage", obj)
        }
        // With no image and opacity 0.4 the output is {"backgroundImageOpacity":0.4}; with both
        // fields null it is {}.
        prefs.backgroundImageOpacity?.let { root.put("backgroundImageOpacity", it) }
        return root.toString()
    }
}
