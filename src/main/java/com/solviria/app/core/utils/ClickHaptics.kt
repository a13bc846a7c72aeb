package com.solviria.app.core.utils

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator

/** A short tick of the vibrator as a click's feedback. */
object ClickHaptics {
    fun perform(context: Context) {
        val vibrator = context.getSystemService(Vibrator::class.java) ?: return
        if (!vibrator.hasVibrator()) return
        // Without the vibrate permission the system refuses; the click goes on without the tick.
        runCatching { vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)) }
    }

    fun performClick(context: Context) = perform(context)

    fun performHaptic(context: Context) = perform(context)

    fun vibrate(context: Context) = perform(context)
}
