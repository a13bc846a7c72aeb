package com.solviria.app.data.model.domain.book

/** Covers the server offers for a book; one is chosen with its [Candidate.coverSource] and id. */
data class RecommendCover(
    val bookId: String,
    val candidates: List<Candidate>,
) {
    data class Candidate(val candidateId: String, val coverSource: String, val url: String)
}
