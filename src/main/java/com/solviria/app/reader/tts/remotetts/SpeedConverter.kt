/*
 * Maps a UI speed onto the narrower engine range, unchanged up to 1.0 and compressed above it.
 */
package com.solviria.app.reader.tts.remotetts

/**
 * UI 速度映射：UI 0.50~3.0 → 引擎 0.50~2.0。
 */
object SpeedConverter {
    fun toEngineSpeed(uiSpeed: Float): Float {
        val engineSpeed = when {
            // Examples: 0.75 gives 0.75; 2.0 gives (1.0 / 2) + 1 = 1.5; 3.0 gives 2.0, and
            // anything beyond is clamped to 2.0.
            uiSpeed <= 1.0f ->
                (uiSpeed - 0.5f) / 0.5f * 0.5f + 0.5f
            else ->
                (uiSpeed - 1.0f) / 2.0f * 1.0f + 1.0f
        }
        return engineSpeed.coerceIn(0.5f, 2.0f)
    }
}
