package com.solviria.app.data.repository.book

import com.solviria.app.data.model.domain.book.RecommendCover
import com.solviria.app.data.model.dto.response.RecommendCoverDTO

/**
 * Missing DTO fields become empty strings or an empty list. A DTO with no candidate list gives a
 * cover with no candidates.
 */
internal fun RecommendCoverDTO.toRecommendCover() = RecommendCover(
    bookId = bookId.orEmpty(),
    candidates = candidates.orEmpty().map {
        RecommendCover.Candidate(it.candidateId, it.coverSource.orEmpty(), it.url.orEmpty())
    },
)
