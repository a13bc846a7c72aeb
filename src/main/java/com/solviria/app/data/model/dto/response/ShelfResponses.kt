package com.solviria.app.data.model.dto.response

/** One customization of a book as the server keeps it. */
data class CustomizationDTO(val key: String, val value: String?, val updatedAt: Long? = null)

/** Which of the books asked about can't be deleted, and why. */
data class DeletePreCheckDto(val cannotDeleteReasons: List<CannotDeleteReason>? = null) {
    data class CannotDeleteReason(val reason: String? = null, val bookIds: List<String>? = null)
}

/** Cover candidates offered for a book. */
data class RecommendCoverDTO(val bookId: String? = null, val candidates: List<CoverCandidateDTO>? = null) {
    data class CoverCandidateDTO(val candidateId: String, val coverSource: String? = null, val url: String? = null)
}
