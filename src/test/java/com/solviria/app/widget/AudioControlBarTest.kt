/*
 * Checks that AudioControlBar follows the HomeTtsControlUiState it is given. A visible, playing
 * state shows the bar with a Pause button that runs the state's action when clicked, and a null
 * state hides the bar.
 */
package com.solviria.app.widget

import android.view.View
import android.widget.Button
import org.robolectric.RuntimeEnvironment
import app.uistate.HomeTtsControlUiState
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AudioControlBarTest {
    @Test
    fun showsStateRunsActionsAndHidesOnNull() {
        val bar = AudioControlBar(RuntimeEnvironment.getApplication())
        var toggled = 0
        bar.setUiState(HomeTtsControlUiState(isVisible = true, isPlaying = true, title = "Book", playPauseAction = { toggled++ }))
        assertEquals(View.VISIBLE, bar.visibility)
        // The button is found by position, as the bar's second child. Reordering the bar's
        // children breaks this cast.
        val playPause = bar.getChildAt(1) as Button
        assertEquals("Pause", playPause.text.toString())
        playPause.performClick()
        assertEquals(1, toggled)
        bar.setUiState(null)
        // A null state gives GONE, not INVISIBLE, so the bar takes no space.
        assertEquals(View.GONE, bar.visibility)
    }
}
