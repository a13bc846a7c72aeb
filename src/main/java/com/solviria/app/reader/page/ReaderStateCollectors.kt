package com.solviria.app.reader.page

import app.reader.highlight.Highlight
import com.solviria.app.reader.model.bookmark.ReaderBookmark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import org.readium.r2.shared.publication.Link

/** The session's highlights, split by style into the reader's underline and note lists. */
class ReaderInfoCollector(private val viewModel: ReaderViewModel) : FlowCollector<List<Highlight>> {
    override suspend fun emit(value: List<Highlight>) = viewModel.onHighlightsLoaded(value)
}

/** The session's bookmarks, kept as the reader's bookmark list. */
class OutlineCollector(private val viewModel: ReaderViewModel) : FlowCollector<List<ReaderBookmark>> {
    override suspend fun emit(value: List<ReaderBookmark>) = viewModel.onBookmarksLoaded(value)
}

/** Each newly selected catalogue link is judged for the novel check. */
class LinkStateCollector(
    private val viewModel: ReaderViewModel,
    private val scope: CoroutineScope,
) : FlowCollector<Link?> {
    override suspend fun emit(value: Link?) {
        value?.let { judgeNovelLink(viewModel, it) }
    }
}
