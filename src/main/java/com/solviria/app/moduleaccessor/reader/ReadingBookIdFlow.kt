/*
 * Projects each nullable ReadingBookInfo from source onto its bookId, emitting null whenever the
 * info itself is null; collecting this flow collects source each time.
 */
package com.solviria.app.moduleaccessor.reader

import com.solviria.app.reader.ReadingBookInfo
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.map

internal class ReadingBookIdFlow(
    private val source: Flow<ReadingBookInfo?>,
) : Flow<String?>{
    override suspend fun collect(collector: FlowCollector<String?>) {
        source
            .map { readingBookInfo ->
                readingBookInfo?.bookId
            }
            .collect(collector)
    }
}
