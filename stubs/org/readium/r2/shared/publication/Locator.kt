// Stand-in for the Readium toolkit's Locator (not served): a place in a publication, with JSON.
package org.readium.r2.shared.publication

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject
import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.mediatype.MediaType

data class Locator(
    val href: Url,
    val mediaType: MediaType,
    val title: String? = null,
    val locations: Locations = Locations(),
    val text: Text = Text(),
) : Parcelable {
    /** Parcelled as its JSON. */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(toJSON().toString())

    override fun describeContents(): Int = 0

    data class Locations(
        val fragments: List<String> = emptyList(),
        val progression: Double? = null,
        val position: Int? = null,
        val totalProgression: Double? = null,
        val otherLocations: Map<String, Any?> = emptyMap(),
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            if (fragments.isNotEmpty()) put("fragments", JSONArray(fragments))
            progression?.let { put("progression", it) }
            position?.let { put("position", it) }
            totalProgression?.let { put("totalProgression", it) }
            otherLocations.forEach { (k, v) -> put(k, v) }
        }

        companion object {
            private val KEYS = setOf("fragments", "fragment", "progression", "position", "totalProgression")

            fun fromJSON(json: JSONObject?): Locations {
                if (json == null) return Locations()
                val fragments = json.optJSONArray("fragments")?.let { a -> (0 until a.length()).map { a.getString(it) } }
                    ?: json.optString("fragment").takeIf { it.isNotEmpty() }?.let { listOf(it) }
                    ?: emptyList()
                return Locations(
                    fragments = fragments,
                    progression = json.optDouble("progression").takeIf { !it.isNaN() && it in 0.0..1.0 },
                    position = json.optInt("position", 0).takeIf { it > 0 },
                    totalProgression = json.optDouble("totalProgression").takeIf { !it.isNaN() && it in 0.0..1.0 },
                    otherLocations = json.keys().asSequence().filter { it !in KEYS }.associateWith { json.get(it) },
                )
            }
        }
    }

    data class Text(
        val before: String? = null,
        val highlight: String? = null,
        val after: String? = null,
    ) {
        fun toJSON(): JSONObject = JSONObject().apply {
            put("before", before); put("highlight", highlight); put("after", after)
        }

        /** The text with [range] of the highlight as highlight, the rest moved to before and after. */
        fun substring(range: IntRange): Text {
            val h = highlight ?: return this
            val start = range.first.coerceIn(0, h.length)
            val end = (range.last + 1).coerceIn(start, h.length)
            return Text(before.orEmpty() + h.substring(0, start), h.substring(start, end), h.substring(end) + after.orEmpty())
        }

        companion object {
            fun fromJSON(json: JSONObject?): Text = Text(
                before = json?.optString("before")?.takeIf { json.has("before") },
                highlight = json?.optString("highlight")?.takeIf { json.has("highlight") },
                after = json?.optString("after")?.takeIf { json.has("after") },
            )
        }
    }

    fun copyWithLocations(
        fragments: List<String> = locations.fragments,
        progression: Double? = locations.progression,
        position: Int? = locations.position,
        totalProgression: Double? = locations.totalProgression,
        otherLocations: Map<String, Any?> = locations.otherLocations,
    ): Locator = copy(locations = Locations(fragments, progression, position, totalProgression, otherLocations))

    fun toJSON(): JSONObject = JSONObject().apply {
        put("href", href.toString())
        put("type", mediaType.toString())
        title?.let { put("title", it) }
        put("locations", locations.toJSON())
        put("text", text.toJSON())
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Locator?> {
            // Unlike Readium's Locator, which is parcelled field by field, this stub goes through
            // its JSON, so a parcelled locator is read back by fromJSON: a progression or total
            // progression outside 0 to 1 and a position below 1 are dropped on the way back.
            override fun createFromParcel(source: Parcel): Locator? = fromJSON(source.readString()?.let(::JSONObject))
            override fun newArray(size: Int): Array<Locator?> = arrayOfNulls(size)
        }

        /** Null when the JSON lacks a valid href or type. */
        fun fromJSON(json: JSONObject?): Locator? {
            val href = json?.optString("href")?.let { Url(it) } ?: return null
            val type = MediaType(json.optString("type")) ?: return null
            return Locator(
                href = href,
                mediaType = type,
                title = json.optString("title").takeIf { json.has("title") },
                locations = Locations.fromJSON(json.optJSONObject("locations")),
                text = Text.fromJSON(json.optJSONObject("text")),
            )
        }
    }
}

/** Locators found in a publication, such as one page of search results. */
data class LocatorCollection(
    val metadata: Metadata = Metadata(),
    val links: List<Link> = emptyList(),
    val locators: List<Locator> = emptyList(),
) {
    data class Metadata(val localizedTitle: LocalizedString? = null, val numberOfItems: Int? = null)
}
