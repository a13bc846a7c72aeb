package com.solviria.app.data.model.domain.book.thirdparty

import com.solviria.app.core.utils.FileTextReader

/** A third-party book by its download url; [thirdPartyBookUrlMd5] matches the imported book. */
data class ThirdPartyBookKey(val url: String, val title: String = "") {
    val thirdPartyBookUrlMd5: String get() = FileTextReader.toMd5(url)
}
