/*
 * Tests two reader widgets on their own, without opening a book. The pull host passes intercept
 * and touch events to whichever gesture handler is set, and stops intercepting once the handler is
 * null. The share dialog is shown through its companion with a progress state, changes its text in
 * place on update, and is removed from the fragment manager on dismiss.
 */
package com.solviria.app.reader.widget

import android.os.Looper
import android.view.MotionEvent
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import share.GenerateShareState

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ReaderPageWidgetsTest {

    @Test
    fun pullHostGivesTheGestureToItsHandlerUntilTheHandlerIsCleared() {
        val host = ReaderPullContentHostLayout(RuntimeEnvironment.getApplication())
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0)
        val seen = mutableListOf<Int>()
        host.setGestureHandler(object : ReaderPullContentHostLayout.GestureHandler {
            // Records each intercepted action, so the test can see that the handler was asked
            // once.
            override fun onInterceptTouchEvent(event: MotionEvent): Boolean = true.also { seen += event.actionMasked }
            override fun onTouchEvent(event: MotionEvent): Boolean = true
        })
        assertTrue(host.onInterceptTouchEvent(down))
        assertTrue(host.onTouchEvent(down))
        assertEquals(listOf(MotionEvent.ACTION_DOWN), seen)

        host.setGestureHandler(null)
        // With no handler set, the host no longer intercepts the same down event.
        assertFalse(host.onInterceptTouchEvent(down))
    }

    @Test
    fun generateShareDialogShowsProgressUpdatesInPlaceAndDismisses() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fm = activity.supportFragmentManager

        GenerateShareDialog.show(fm, GenerateShareState(true, 20))
        // show commits a transaction, and running it now makes the fragment findable by its tag.
        fm.executePendingTransactions()
        val dialog = fm.findFragmentByTag("generate_share_dialog") as GenerateShareDialog
        val text = { (dialog.requireView() as android.view.ViewGroup).let { findText(it) } }
        assertTrue(text().contains("20"))

        dialog.update(GenerateShareState(true, 75))
        assertTrue(text().contains("75"))

        GenerateShareDialog.dismiss(fm)
        fm.executePendingTransactions()
        // Idling the main looper lets the dismissal finish before the tag is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(fm.findFragmentByTag("generate_share_dialog"))
    }

    /**
     * Searches depth first. The first TextView met directly in a group ends the search with its
     * text, even when that text is empty. A nested group's result counts only if it is non-empty,
     * and "" comes back when no text is found.
     */
    private fun findText(group: android.view.ViewGroup): String {
        for (i in 0 until group.childCount) {
            when (val child = group.getChildAt(i)) {
                is TextView -> return child.text.toString()
                is android.view.ViewGroup -> findText(child).takeIf { it.isNotEmpty() }?.let { return it }
            }
        }
        return ""
    }
}
