/*
 * Carries a book id, its new name and an optional author for a rename.
 */
package com.solviria.app.data.model.dto.request

data class RenameBookRequest(
    val bookId: String,
    val name: String,
    val author: String?
)
