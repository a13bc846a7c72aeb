package com.solviria.app.data.repository.book.handler.progress

import com.solviria.app.data.model.domain.book.ReadProgress
import org.json.JSONObject

/** Between the reader's locator JSON and the server's progress string and page. */
object ReadingProgressUtils {
    /** A locator JSON whose locations hold the server's progress and page; empty for no progress. */
    fun toLocatorJsonString(progressStr: String, currentPage: Int?): String {
        val progress = progressStr.toDoubleOrNull() ?: return ""
        val locations = JSONObject().put("totalProgression", progress)
        if (currentPage != null) locations.put("position", currentPage)
        return JSONObject().put("href", "").put("type", "").put("locations", locations).toString()
    }

    /** The total progression of [locatorJson] (0 when absent or unreadable), with the locator itself. */
    fun parseToReadProgress(locatorJson: String): ReadProgress {
        val progress = runCatching {
            JSONObject(locatorJson).optJSONObject("locations")?.optDouble("totalProgression", 0.0)
        }.getOrNull() ?: 0.0
        return ReadProgress(if (progress.isNaN()) 0.0 else progress, locatorJson)
    }
}
