/*
 * Turns a flow of clone voice lists into a flow of UI item lists. Each upstream list is filtered
 * to voices whose status is NORMAL, and each kept voice is wrapped in a CloneVoiceItem before
 * being passed on.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.model.ui.VoiceItem.CloneVoiceItem
import com.solviria.feature.valnetro.api.model.CloneVoice
import com.solviria.feature.valnetro.api.model.VoiceState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class CloneVoiceItemsFlow(
    private val upstream: Flow<List<CloneVoice>>,
) : Flow<List<CloneVoiceItem>> {
    override suspend fun collect(collector: FlowCollector<List<CloneVoiceItem>>) {
        upstream.collect(object : FlowCollector<List<CloneVoice>> {
            override suspend fun emit(value: List<CloneVoice>) {
                // One list is emitted per upstream list; if no voice is NORMAL, an empty list is
                // still emitted rather than skipped.
                collector.emit(
                    value.filter { it.status == VoiceState.NORMAL }
                        .map { CloneVoiceItem(it) }
                )
            }
        })
    }
}
