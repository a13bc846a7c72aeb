package com.solviria.app.reader.tts.preview

import com.solviria.app.reader.data.multirole.model.MultiRolePreviewScript

/** What a voice preview plays. */
sealed interface PreviewRequest {

    /** A recorded sample at [url]. */
    data class UrlPreviewRequest(val url: String) : PreviewRequest

    /** Lines of a multi-role plan, spoken with the speech service's [modelNumber]. */
    data class MultiRole(
        val scripts: List<MultiRolePreviewScript>,
        val language: String,
        val modelNumber: String,
    ) : PreviewRequest
}
