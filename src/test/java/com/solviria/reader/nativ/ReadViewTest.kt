/*
 * Drives ReadView under Robolectric with a real laid-out chapter to check that taps and swipes
 * turn pages. readView sets the global page-animation mode, lays out a 480×360 chapter through
 * ChapterProvider, stores it as the current chapter in ReadBookController and then builds,
 * measures, lays out and fills the view. Page turns are observed through
 * ReadBookController.durPageIndex and the text of the view's pages, and the animated case runs the
 * main looper to let its slide finish.
 */
package com.solviria.reader.nativ

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.readbook.ReadBookController
import chaptertext.BookContent
import com.solviria.reader.nativ.legado.data.entities.Book
import com.solviria.reader.nativ.legado.data.entities.BookChapter
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import com.solviria.reader.nativ.legado.ui.book.read.page.provider.ChapterProvider
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pagedelegate.AnimatedPageDelegate
import palette.ColorPalette
import readconfig.ClickToPageSettings

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadViewTest {

    @After
    fun reset() {
        // ReadBookController, ColorPalette and ClickToPageSettings are global objects, so they are
        // put back to these values after each test for the next one.
        ReadBookController.clearChapters()
        ReadBookController.durCharOffset = 0
        ColorPalette.pageAnim = 0
        ClickToPageSettings.supported = false
    }

    private fun readView(pageAnim: Int): ReadView {
        // The animation mode is set before the view is built; with mode 1 the view ends up with an
        // AnimatedPageDelegate, as the second half of the test checks.
        ColorPalette.pageAnim = pageAnim
        ChapterProvider.upStyle()
        // The provider lays out pages for the same 480×360 size the view is measured to below, so
        // the view shows the pages as laid out.
        ChapterProvider.upViewSize(480, 360)
        // Twelve paragraphs of this three-sentence text fill more than two pages, which the test
        // asserts before turning.
        val text = "The quick brown fox jumps over the lazy dog while the reader turns the page. ".repeat(3)
        // getTextChapterAsync suspends, so it runs inside runBlocking and gets the runBlocking
        // scope as its first argument.
        val chapter = runBlocking {
            ChapterProvider.getTextChapterAsync(
                this, Book(bookUrl = "/b.txt"), BookChapter(title = "One"), "One",
                BookContent(false, List(12) { text }), 1,
            )
        }
        ReadBookController.curChapter = chapter
        ReadBookController.chapterCount = 1
        ReadBookController.durChapterIndex = 0
        ReadBookController.durCharOffset = 0
        return ReadView(RuntimeEnvironment.getApplication()).apply {
            measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY))
            layout(0, 0, 480, 360)
            upContent()
        }
    }

    /**
     * Sends a down and an up 50 ms apart at mid height; equal x values make a tap, different ones
     * a horizontal swipe.
     */
    private fun ReadView.touch(downX: Float, upX: Float) {
        val t = SystemClock.uptimeMillis()
        dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, downX, 180f, 0))
        dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, upX, 180f, 0))
    }

    @Test
    fun tapsAndSwipesTurnPagesThroughTheDelegate() {
        val view = readView(pageAnim = 4)
        val chapter = ReadBookController.curChapter!!
        assertTrue(chapter.pageSize > 2)
        ClickToPageSettings.supported = false
        // x = 400 lies in the right third of the 480 px width, which begins at 320.
        view.touch(400f, 400f) // tap turning off: an edge tap stays
        assertEquals(0, ReadBookController.durPageIndex)
        ClickToPageSettings.supported = true
        view.touch(400f, 400f) // right third
        assertEquals(1, ReadBookController.durPageIndex)
        // After the turn the view's current page shows the text of chapter page 1.
        assertEquals(chapter.getPage(1)!!.text, view.curPage.textPage!!.text)
        // x = 40 lies in the left third, below 160.
        view.touch(40f, 40f) // left third
        view.touch(40f, 40f) // nothing before the first page
        assertEquals(0, ReadBookController.durPageIndex)
        assertFalse(view.pageFactory.hasPrevPage())

        // The animated delegate turns only once its slide has run.
        val animated = readView(pageAnim = 1)
        assertTrue(animated.pageDelegate is AnimatedPageDelegate)
        // Dragging from x 400 to 100 moves left, which asks for the next page.
        animated.touch(400f, 100f) // swipe to the left
        assertTrue(animated.isAnimating)
        // The page index stays at 0 while the slide is still running.
        assertEquals(0, ReadBookController.durPageIndex)
        // Advancing the main looper by 500 ms lets the animation run out and the turn take effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertFalse(animated.isAnimating)
        assertEquals(1, ReadBookController.durPageIndex)
        val turned = ReadBookController.curChapter!!
        // After the turn the view has prepared chapter page 2 as its next page.
        assertEquals(turned.getPage(2)!!.text, animated.nextPage.textPage!!.text)
    }
}
