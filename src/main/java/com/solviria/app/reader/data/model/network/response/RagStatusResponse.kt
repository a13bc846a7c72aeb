package com.solviria.app.reader.data.model.network.response

/** Where the AI index of a book file stands: [status] is NONE, BUILDING, READY or FAILED; [progress] 0..100. */
data class RagStatusResponse(
    val md5: String,
    val status: String,
    val progress: Int = 0,
)
