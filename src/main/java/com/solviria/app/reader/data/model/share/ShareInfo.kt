package com.solviria.app.reader.data.model.share

/** A created share: the page that shows the shared books. */
data class ShareInfo(val url: String)
