/*
 * Decides whether an SSML context can be built for a book by checking, in order, the book id, the
 * repository, the cached book state, its shared parse status and the selected voice plan. Each
 * failing check returns early with its own reason, so only the first failing step is reported.
 * Success packs the book id, language and the selected plan's type and id.
 */
package com.solviria.app.reader.tts.chunk.feed

import com.solviria.app.core.model.Result
import com.solviria.app.reader.data.multirole.model.MultiRoleParseStatus
import com.solviria.app.reader.data.multirole.repository.MultiRoleRepository

internal class SsmlModeResolver(
    private val repository: MultiRoleRepository?,
) {
    suspend fun resolve(bookId: String?, language: String): SsmlContextResolveResult {
        // Blank ids count as missing, so an empty or whitespace-only id fails before the
        // repository is touched.
        val resolvedBookId = bookId?.takeIf { it.isNotBlank() }
            ?: return SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.MISSING_BOOK_ID)
        val currentRepository = repository
            ?: return SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.MISSING_REPOSITORY)

        val bookStateResult = currentRepository.fetchBookState(resolvedBookId)
        if (bookStateResult !is Result.Success) {
            return SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.CACHED_STATUS_UNAVAILABLE)
        }
        // A success with null data gives a null status, which lands in the not-ready branch below.
        val parseStatus = bookStateResult.data?.sharedParseStatus
        // Partial success and partial retry required count as ready along with full success; any
        // other status, null included, is returned with the status attached.
        if (
            parseStatus != MultiRoleParseStatus.PARTIAL_SUCCESS &&
            parseStatus != MultiRoleParseStatus.PARTIAL_RETRY_REQUIRED &&
            parseStatus != MultiRoleParseStatus.SUCCESS
        ) {
            return SsmlContextResolveResult.Failure(
                reason = SsmlContextResolveResult.Reason.PARSE_STATUS_NOT_READY,
                parseStatus = parseStatus,
            )
        }

        // Voice plans are fetched only once the parse status has passed.
        val voicePlanResult = currentRepository.fetchVoicePlans(resolvedBookId)
        return when (voicePlanResult) {
            is Result.Success -> {
                // A success without a selected plan is reported apart from a failed fetch.
                val selectedPlan = voicePlanResult.data.selected
                    ?: return SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.NO_SELECTED_PLAN)
                SsmlContextResolveResult.Success(
                    SsmlContext(
                        bookId = resolvedBookId,
                        language = language,
                        selectedType = selectedPlan.selectedType,
                        planId = selectedPlan.selectedId,
                    ),
                )
            }

            else -> SsmlContextResolveResult.Failure(SsmlContextResolveResult.Reason.CACHED_VOICE_PLANS_UNAVAILABLE)
        }
    }
}
