package com.solviria.app.reader.data.model.network.response

/** Where the build of a book's AI deep-reading index stands, as the server reports it. */
data class RagStatusResponse(
    val status: Int? = null,
    val progress: Int? = null,
)
