package com.solviria.app.core.utils

import android.net.Uri

/** What a picked file is: [name] is the display name, [fileName] the same without its extension. */
data class FileMetadata(
    val uri: Uri,
    val name: String,
    val fileName: String,
    val extension: String,
    val mimeType: String?,
    val size: Long,
    val md5: String,
) {
    /** What tells one file from another: its content's md5. */
    val fingerprint: String get() = md5
}
