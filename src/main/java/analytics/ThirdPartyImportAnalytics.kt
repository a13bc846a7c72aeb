/*
 * Each method sends one fixed-name event through AnalyticsUtil with a two-entry parameter map: the
 * store or source name, plus either the search time in milliseconds or the file type.
 */
package analytics

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.data.model.domain.book.BookFileType

/** Events of books found in third-party stores: search time, download, conversion and import. */
class ThirdPartyImportAnalytics {

    fun record(storeName: String, durationMillis: Long) {
        AnalyticsUtil.trackEvent("ThirdParty_Result_Search", mapOf("store" to storeName, "duration" to durationMillis))
    }

    /** A download has started. */
    fun track(fileType: BookFileType, sourceName: String) {
        // The type entry is the file type's extension, as in the convert event; the import event
        // takes the extension string directly.
        AnalyticsUtil.trackEvent("ThirdParty_Logic_Download", mapOf("type" to fileType.extension, "source" to sourceName))
    }

    fun trackThirdPartyConvert(fileType: BookFileType, sourceName: String) {
        AnalyticsUtil.trackEvent("ThirdParty_Result_Convert", mapOf("type" to fileType.extension, "source" to sourceName))
    }

    fun trackThirdPartyImport(extension: String, sourceName: String) {
        AnalyticsUtil.trackEvent("ThirdParty_Result_Import", mapOf("type" to extension, "source" to sourceName))
    }
}
