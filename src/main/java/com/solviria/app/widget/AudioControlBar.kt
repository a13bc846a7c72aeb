/*
 * A horizontal bar built in code: a stacked title and remaining-time pair that takes the spare
 * width, then the play/pause and stop buttons. setUiState shows or hides the bar and wires the
 * buttons and a tap on the bar to the state's actions. setTtsDurationUiState drives the
 * remaining-time line on its own. The bar starts hidden until a visible state arrives.
 */
package com.solviria.app.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import app.uistate.HomeTtsControlUiState
import app.uistate.HomeTtsDurationUiState
import com.readify.app.cn.R

/** Home's read-aloud bar: the book's title, the time left, play/pause and stop. */
class AudioControlBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : LinearLayout(context, attrs) {

    private val titleView = TextView(context).apply { maxLines = 1 }
    private val remainingView = TextView(context)
    private val playPauseButton = Button(context)
    private val stopButton = Button(context).apply { setText(R.string.str_audio_bar_stop) }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(titleView)
            addView(remainingView)
        }
        // Width 0 with weight 1 lets the text column fill whatever the buttons leave, so a long
        // one-line title is cut short instead of pushing the buttons off.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(playPauseButton)
        addView(stopButton)
        // Runs the null path so the bar is gone before any state is set.
        setUiState(null)
    }

    /** A null or invisible state hides the bar. */
    fun setUiState(state: HomeTtsControlUiState?) {
        // Visibility is set before the null return so that a null state still hides the bar; a
        // null state leaves the earlier listeners in place.
        isVisible = state?.isVisible == true
        val s = state ?: return
        titleView.text = s.title
        playPauseButton.setText(if (s.isPlaying) R.string.str_audio_bar_pause else R.string.str_audio_bar_play)
        playPauseButton.setOnClickListener { s.playPauseAction() }
        stopButton.setOnClickListener { s.stopAction() }
        setOnClickListener { s.onClick() }
    }

    fun setTtsDurationUiState(state: HomeTtsDurationUiState) {
        remainingView.isVisible = state.show
        // formatRemaining is called only when the time is shown.
        remainingView.text = if (state.show) state.formatRemaining(context) else ""
    }
}
