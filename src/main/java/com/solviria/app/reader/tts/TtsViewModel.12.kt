package com.solviria.app.reader.tts

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.widget.voice.VoiceSelectionListener
import kotlinx.coroutines.CoroutineScope
import org.readium.navigator.media.tts.j_2
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Language

class TtsViewModel(
    private val scope: CoroutineScope,
    private val publication: Publication
) : j_2.b_2, VoiceSelectionListener {

    // Events reported by the TTS player.
    sealed class TtsEvent {
        /**
         * Plain classes, not data classes, so two events with equal payloads compare by identity
         * and are never equal.
         */
        class LanguageEvent(val language: Language) : TtsEvent()
        class ErrorEvent(val error: TtsException) : TtsEvent()
    }

    // Where playback should begin.
    interface PlaybackStart {
        /**
         * PlaybackStart is not sealed, so a when over it needs an else branch.
         */
        data class ResumeOrStart(val fallbackLocator: Locator) : PlaybackStart
        data class PlayFromLocator(val targetLocator: Locator) : PlaybackStart
    }

    // Selection or clearing of a multi-role plan.
    private interface PlanCommand {
        data class Select(val planType: MultiRolePlanType, val planId: String) : PlanCommand
        /**
         * A data object has a single instance.
         */
        data object Clear : PlanCommand
    }

}
