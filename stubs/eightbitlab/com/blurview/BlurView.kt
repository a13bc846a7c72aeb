// Stand-in for Dimezis' BlurView (eightbitlab.com.blurview, not served): a frame that shows a
// frosted layer behind its children. No live blur: the layer is the frame-clear drawable, tinted.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

open class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    /** The view whose content would be blurred; set by [setupWith]. */
    var blurRoot: ViewGroup? = null
        private set
    var blurRadius = 0f
        private set
    private var frameClear: Drawable? = null

    init {
        setWillNotDraw(false)
    }

    fun setupWith(root: ViewGroup): BlurView {
        blurRoot = root
        invalidate()
        return this
    }

    fun setBlurRadius(radius: Float): BlurView {
        blurRadius = radius
        invalidate()
        return this
    }

    fun setFrameClearDrawable(drawable: Drawable?): BlurView {
        // A copy, so setting its bounds here leaves the root's own background alone.
        frameClear = drawable?.constantState?.newDrawable()?.mutate()
        invalidate()
        return this
    }

    override fun onDraw(canvas: Canvas) {
        if (blurRoot != null) {
            frameClear?.let {
                it.setBounds(0, 0, width, height)
                it.draw(canvas)
            }
            canvas.drawColor(Color.argb(((blurRadius.coerceIn(0f, 25f) / 25f) * 96).toInt(), 255, 255, 255))
        }
        super.onDraw(canvas)
    }
}
