/*
 * Turns saved reading positions into Readium Locators for a given publication. Each sealed subtype
 * is parcelable and holds one stored form: a highlight's CFI with its style and text, or a
 * progress JSON string. Each subtype resolves that form in the suspend toLocator, returning null
 * when no position can be found. ProgressJson tries the saved CFI parts first, then the href and
 * type fields, then total progression. TtsProgressJson goes through that same path.
 */
package com.solviria.app.reader

import android.os.Parcelable
import android.util.Log
import com.solviria.app.reader.page.note.enums.HighlightStyle
import kotlinx.parcelize.Parcelize
import logging.Logger
import org.json.JSONObject
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.allAreHtml
import org.readium.r2.shared.publication.services.locateProgression
import org.readium.r2.shared.util.cfi.CFIUtil

sealed class LocatorSource : Parcelable {

    abstract suspend fun toLocator(publication: Publication): Locator?

    @Parcelize
    data class Highlight(
        val id: String,
        val style: HighlightStyle,
        private val cfi: String,
        private val originalText: String = "",
    ) : LocatorSource() {

        override suspend fun toLocator(publication: Publication): Locator? {
            // A CFI that fails to parse and one that matches nothing in the publication both give
            // null, so callers cannot tell the two apart.
            val cfi = CFIUtil.parse(this.cfi) ?: return null
            val locator = CFIUtil.locate(publication, cfi) ?: return null

            // Keep the locations if they already hold this highlight's cfi, else append it
            val locations = if (locator.locations.fragments
                    .any { it == this.cfi }
            ) {
                locator.locations
            } else {
                // Example: fragments [a] with cfi c become [a, c]. The copy keeps the other
                // location fields unchanged.
                locator.locations.copy(locator.locations.fragments + this.cfi)
            }

            // The stored originalText fills the highlight slot, with before left null, only when
            // the resolved locator has no highlight text of its own.
            val text = if (locator.text.highlight.isNullOrEmpty()
                && originalText.isNotEmpty()
            ) {
                Locator.Text(
                    null,
                    originalText
                )
            } else {
                locator.text
            }

            return locator.copy(locations = locations, text = text)
        }
    }

    @Parcelize
    data class ProgressJson(
        private val progressJsonStr: String,
    ) : LocatorSource() {

        /**
         * CFI fields are used only when the publication is EPUB or its reading order is all HTML.
         */
        private fun shouldIgnoreCfi(publication: Publication): Boolean {
            // A publication that neither conforms to the EPUB profile nor has an all-HTML reading
            // order returns true, so its saved packagePath and partialCfi are never used.
            return !(publication.conformsTo(org.readium.r2.shared.publication.Publication.Profile.EPUB)
                    || publication.readingOrder.allAreHtml)
        }

        override suspend fun toLocator(publication: Publication): Locator? {
            // An empty string yields null before any JSON parsing is attempted.
            if (progressJsonStr.isEmpty()) {
                Logger.error("LocatorSource", "progressJsonStr is empty")
                return null
            }
            var locator: Locator? = null
            try {
                val jsonObject = JSONObject(progressJsonStr)
                val localLocationsObject = jsonObject.optJSONObject("locations")

                val ignoreCfi = shouldIgnoreCfi(publication)
                Logger.debug("LocatorSource", "toLocator: progressJsonStr=$progressJsonStr, ignoreCfi=$ignoreCfi")
                if (!ignoreCfi && localLocationsObject != null) {
                    // optString gives an empty string for missing keys. The blank checks below
                    // therefore skip the CFI path unless both parts are present.
                    val m8CfiPackagePath = localLocationsObject.optString("packagePath")
                    val m8CfiPartialCfi = localLocationsObject.optString("partialCfi")
                    if (!m8CfiPackagePath.isNullOrBlank() && !m8CfiPartialCfi.isNullOrBlank()) {
                        val cfi = CFIUtil.completeCfi(m8CfiPackagePath, m8CfiPartialCfi)
                        val newLocator = CFIUtil.locate(publication, cfi)
                        // The saved locations replace the resolved ones, so the stored progression
                        // values are kept while href and type come from the CFI lookup.
                        val locations = Locator.Locations.fromJSON(localLocationsObject)
                        if (newLocator != null) {
                            locator = newLocator.copy(locations = locations)
                            Logger.debug("LocatorSource", "toLocator: create locator by cfi locator=$locator")
                            // This early return skips the final debug log.
                            return locator
                        }
                    }
                }

                var hrefWithFragment = jsonObject.opt("href")
                val pubType = jsonObject.opt("type")

                // If either href or type is missing, progression is used instead, defaulting to
                // 0.0. Example: {"locations":{"totalProgression":0.5}} leads to
                // locateProgression(0.5).
                locator = if (hrefWithFragment == null || pubType == null) {
                    val progress = Locator.Locations.fromJSON(localLocationsObject).totalProgression ?: 0.0
                    publication.locateProgression(progress)
                } else {
                    // With both fields present, the whole object is parsed as a Locator, which can
                    // still come back null.
                    Locator.fromJSON(jsonObject)
                }
                Logger.debug("LocatorSource", "toLocator: create locator by progress locator=$locator")
            } catch (e: Exception) {
                Logger.error("LocatorSource", Log.getStackTraceString(e))
                locator = null
            }
            Logger.debug("LocatorSource", "toLocator: locator=${locator?.toJSON()}")
            return locator
        }
    }

    @Parcelize
    data class TtsProgressJson(
        private val progressJsonStr: String,
    ) : LocatorSource() {

        override suspend fun toLocator(publication: Publication): Locator? {
            // Builds a new ProgressJson on each call, so TTS progress resolves exactly like
            // reading progress.
            return ProgressJson(progressJsonStr)
                .toLocator(publication)
        }
    }
}
