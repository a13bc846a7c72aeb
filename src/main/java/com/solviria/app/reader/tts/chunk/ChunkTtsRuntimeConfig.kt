/*
 * Checks emotion enablement through a provider on each call, and it defaults to false.
 */
package com.solviria.app.reader.tts.chunk

data class ChunkTtsRuntimeConfig(
    val enableEmotionProvider: () -> Boolean = { false },
) {
    fun isEmotionEnabled(): Boolean = enableEmotionProvider()
}
