// Stand-in for the BlurView library (eightbitlab), which no registry here serves: the view that
// shows the content behind it blurred. This one shows a translucent frosted panel instead of a
// live blur; the calls the app makes configure it.
package eightbitlab.com.blurview

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout

class BlurView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {
    private var frameClear: Drawable? = null
    private var radius = 0f

    init {
        setWillNotDraw(false)
    }

    /** Blurs what [root] draws behind this view; the radius and the backdrop are set on the result. */
    fun setupWith(root: ViewGroup): BlurView = this

    fun setBlurRadius(radius: Float): BlurView = apply { this.radius = radius }

    /** What is drawn first where the content behind is clear, e.g. the window's background. */
    fun setFrameClearDrawable(drawable: Drawable?): BlurView = apply { frameClear = drawable }

    override fun onDraw(canvas: Canvas) {
        frameClear?.let {
            it.setBounds(0, 0, width, height)
            it.draw(canvas)
        }
        // A stronger blur reads as a more opaque frosting.
        val alpha = (0x66 + radius.coerceIn(0f, 25f) * 4).toInt().coerceAtMost(0xCC)
        canvas.drawColor((alpha shl 24) or 0xFFFFFF)
        super.onDraw(canvas)
    }
}
