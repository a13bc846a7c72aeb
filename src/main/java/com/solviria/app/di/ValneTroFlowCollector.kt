/*
 * Forwards each in-flow flag from emit to onValneTroChanged, which logs it and pauses TTS only
 * when it is true.
 */
package com.solviria.app.di

import kotlinx.coroutines.flow.FlowCollector
import logging.Logger

/** Pauses TTS while the user is in the voice clone flow. */
class ValneTroFlowCollector(private val container: AppContainer) :
    FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        onValneTroChanged(value)
    }

    internal suspend fun onValneTroChanged(isIn: Boolean) {
        Logger.d(container.logTag, "isInValneTroFlow=$isIn")
        // A false value does nothing, so this class never resumes TTS, and a repeated true pauses
        // it again.
        if (isIn) {
            Logger.w(container.logTag, "isInValneTroFlow: pause by in voice clone flow")
            container.ttsService.pause()
        }
    }
}
