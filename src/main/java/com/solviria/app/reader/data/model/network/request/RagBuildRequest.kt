package com.solviria.app.reader.data.model.network.request

/** Asks the server to build the AI deep-reading index of a book. */
data class RagBuildRequest(val bookId: String)
