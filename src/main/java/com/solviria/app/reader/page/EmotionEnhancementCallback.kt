package com.solviria.app.reader.page

import emotion.EmotionEnhancementState

/** Told by EmotionEnhancementUseCase each time the effect's state changes. */
open class EmotionEnhancementCallback {
    open fun onStateChanged(state: EmotionEnhancementState) = Unit
}
