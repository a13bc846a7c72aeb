/*
 * Rebuilds the view model's recommended voices from each emitted voice list and logs the size of
 * the result.
 */
package com.solviria.app.reader.tts

import com.solviria.app.reader.data.model.ui.VoiceItem
import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

internal class RecommendedVoiceCollector(
    private val model: TtsViewModel,
) : FlowCollector<List<VoiceItem>> {
    override suspend fun emit(value: List<VoiceItem>) {
        onRecommendedVoicesChanged(value)
    }

    fun onRecommendedVoicesChanged(list: List<VoiceItem>) {
        // The logged size is that of the list built by buildRecommendedVoices, not that of the
        // input list.
        model.recommendedVoices.value = model.buildRecommendedVoices(list)
        Logger.d("TtsViewModel", "recommendVoiceList updated size=${model.recommendedVoices.value.size}")
    }
}
