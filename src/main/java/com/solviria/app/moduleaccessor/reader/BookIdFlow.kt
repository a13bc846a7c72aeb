/*
 * Adapts a flow of nullable ReadingBookInfo into a flow of its bookId; a null info emits null, and
 * each collect subscribes to source afresh.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.ReadingBookInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

/**
 * ReadingBookInfo から bookId を抽出するだけの Flow。
 */
internal class BookIdFlow(
    private val source: Flow<ReadingBookInfo?>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.map { it?.bookId }.collect(collector)
    }
}
