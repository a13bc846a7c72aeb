package com.solviria.app.data.model.dto.request.share

data class CreateShareBooksRequest(val bookIds: List<String>)

data class AddShareBooksRequest(val shareId: String, val bookIds: List<String>)

/** A book checked for sensitive words before it is shared. */
data class SensitiveBookRequest(val bookId: String, val title: String?, val author: String?)
