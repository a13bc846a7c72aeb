/*
 * Displays a card with two actions and hands each tap to a caller-supplied callback after logging
 * an analytics event. The card color is chosen from useDayBackground and looked up again whenever
 * setUseDayBackground is called or the night-mode listener fires.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.solviria.app.core.R
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClick
import app.reader.databinding.LayoutTtsNavigatorBinding as ViewTtsNavigatorBinding
import logging.Logger

/**
 * Bar with "go back" and "play here" actions for TTS playback.
 */
class TtsNavigatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    /**
     * Inflated and attached to this FrameLayout as a property initializer, so the child views
     * exist before the init block binds listeners.
     */
    private val binding: ViewTtsNavigatorBinding = ViewTtsNavigatorBinding.inflate(
        LayoutInflater.from(context),
        this,
        true
    )

    /**
     * false selects the reader's own background color; true switches to core_color_black_70.
     */
    private var useDayBackground: Boolean = false

    /**
     * Both stay null until the owner assigns them, so a tap before that only logs the event.
     */
    var onGoBackClick: (() -> Unit)? = null
    var onPlayHereClick: (() -> Unit)? = null

    init {
        bindClickListeners()
    }

    private fun bindClickListeners() {
        binding.goBackTv.setOnSingleClick {
            AnalyticsUtil.logEvent("rdify_ainvest_reader_bottomPlayerBar_goBack")
            onGoBackClick?.invoke()
        }
        binding.playHereTv.setOnSingleClick {
            AnalyticsUtil.logEvent("rdify_ainvest_reader_bottomPlayerBar_playHere")
            onPlayHereClick?.invoke()
        }
    }

    /**
     * Picks the card background depending on whether the day background is requested.
     */
    private fun applyBackground() {
        val colorRes = if (useDayBackground) {
            R.color.core_color_black_70
        } else {
            com.solviria.app.reader.R.color.reader_bottom_tts_action_bg
        }
        binding.actionCard.setCardBackgroundColor(ContextCompat.getColor(context, colorRes))
    }

    fun setUseDayBackground(useDayBackground: Boolean) {
        this.useDayBackground = useDayBackground
        Logger.d("TtsNavigatorView", "setUseDayBackground: $useDayBackground")
        applyBackground()
    }

    /**
     * isNight is not used. The color is resolved again through the context, taking whatever value
     * that resource has in the current configuration.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        applyBackground()
    }
}
