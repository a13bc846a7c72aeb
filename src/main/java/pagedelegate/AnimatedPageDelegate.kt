package pagedelegate

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import com.solviria.reader.nativ.legado.ui.book.read.page.ReadView
import delegate.PageDelegate

/** Slides the current page out over [speed] ms, uncovering the page it turns to, then shows that one. */
class AnimatedPageDelegate(readView: ReadView) : PageDelegate(readView) {
    private var animator: ValueAnimator? = null

    override val isRunning: Boolean get() = animator?.isRunning == true

    override fun turnForward(speed: Int): Boolean = slide(forward = true, speed = speed)

    override fun turnBackward(speed: Int): Boolean = slide(forward = false, speed = speed)

    /**
     * Turns [relativeDirection] pages forward within the chapter (0 only redraws), animating the
     * last turn; false when the chapter has too few pages left. [chapterPos] is where the target lies.
     */
    fun animateTurn(relativeDirection: Int, chapterPos: Int, speed: Int): Boolean {
        if (isRunning || relativeDirection < 0) return false
        val chapter = readView.currentChapter ?: return false
        val target = readView.pageIndex + relativeDirection
        if (target >= chapter.pageSize || chapter.getPageIndexByCharIndex(chapterPos) != target) return false
        if (relativeDirection == 0) {
            readView.upContent()
            return true
        }
        repeat(relativeDirection - 1) { readView.fillPage(forward = true) }
        return slide(forward = true, speed = speed)
    }

    private fun slide(forward: Boolean, speed: Int): Boolean {
        if (isRunning) return false
        if (if (forward) !readView.hasNextPage() else !readView.hasPrevPage()) return false
        val page = readView.curPage
        // The page it turns to shows under the sliding one, which covers it with the reader's background.
        val under = if (forward) readView.nextPage else readView.prevPage
        under.visibility = View.VISIBLE
        page.background = readView.background?.constantState?.newDrawable()
        val end = if (forward) -readView.width.toFloat() else readView.width.toFloat()
        animator = ValueAnimator.ofFloat(0f, end).apply {
            duration = speed.toLong()
            addUpdateListener { page.translationX = it.animatedValue as Float }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    page.translationX = 0f
                    page.background = null
                    under.visibility = View.INVISIBLE
                    animator = null
                    readView.fillPage(forward)
                }
            })
            start()
        }
        return true
    }
}
