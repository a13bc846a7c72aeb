package com.solviria.app.reader.page

import com.solviria.app.reader.Reader
import logging.Logger
import org.readium.r2.shared.publication.Link

/**
 * Runs the novel judge for the selected catalogue link; failures are only logged
 */
suspend fun judgeNovelLink(viewModel: ReaderViewModel, link: Link) {
    // The judge is skipped entirely unless PDF direct TTS is supported.
    if (!viewModel.isPdfDirectTtsSupported()) {
        return
    }
    // Errors are only logged; without a session the book id is null.
    runCatching {
        viewModel.novelJudgeUseCase.judge(
        viewModel.publicationOrEmpty, link,
            Reader.session?.bookRepository?.bookId
    )
}.onFailure {
    Logger.error("ReaderViewModel","currentSelectedCatalogue collect: novel judge failed",it)
}

}
