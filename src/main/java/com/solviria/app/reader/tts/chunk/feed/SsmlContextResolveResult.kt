/*
 * Outcome of resolving an SSML context: either a ready context, or a failure with a reason and,
 * for a parse status that is not ready, that status. describe turns a failure into one log line
 * that also gives the feed mode, whether a book id existed, and the language.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus

internal sealed interface SsmlContextResolveResult {
    data class Success(val context: SsmlContext) : SsmlContextResolveResult
    data class Failure(
        val reason: Reason,
        val parseStatus: MultiRoleParseStatus? = null,
    ) : SsmlContextResolveResult {
        fun describe(
            feedMode: ChunkFeedMode,
            hasBookId: Boolean,
            language: String,
        ): String {
            // The when is exhaustive over Reason, so adding an enum value needs a new label here.
            val reasonText = buildString {
                append(
                    when (reason) {
                        Reason.MISSING_BOOK_ID -> "missing_book_id"
                        Reason.MISSING_REPOSITORY -> "missing_repository"
                        Reason.CACHED_STATUS_UNAVAILABLE -> "cached_status_unavailable"
                        // Only this reason shows the status; it prints null when none was given.
                        Reason.PARSE_STATUS_NOT_READY -> "parse_status_not_ready status=${parseStatus}"
                        Reason.CACHED_VOICE_PLANS_UNAVAILABLE -> "cached_voice_plans_unavailable"
                        Reason.NO_SELECTED_PLAN -> "no_selected_plan"
                    },
                )
            }
            return "SSML context unavailable reason=$reasonText (feedMode=$feedMode, hasBookId=$hasBookId, language=$language)"
        }
    }

    enum class Reason {
        MISSING_BOOK_ID,
        MISSING_REPOSITORY,
        CACHED_STATUS_UNAVAILABLE,
        PARSE_STATUS_NOT_READY,
        CACHED_VOICE_PLANS_UNAVAILABLE,
        NO_SELECTED_PLAN,
    }
}
