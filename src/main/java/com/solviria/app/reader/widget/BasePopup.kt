/*
 * Shows a popup inside a parent ViewGroup. initLayout wraps inflated content in a full-screen
 * translucent FrameLayout backdrop. show measures and positions that backdrop against an anchor,
 * adds it to the parent and animates the content in. A backdrop tap, a downward drag or dismiss()
 * animates the content out, then removes the backdrop, runs the dismiss callback and marks the
 * internal registry DESTROYED. Subclasses must call initLayout before show or dismiss, because
 * both touch the lateinit views.
 */
package com.solviria.app.reader.widget

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.solviria.app.core.R
import com.solviria.app.core.extensions.animateIn
import com.solviria.app.core.extensions.animateOut
import com.solviria.app.core.extensions.dpToPx
import logging.Logger

@SuppressLint("ClickableViewAccessibility")
abstract class BasePopup(
    protected open val context: Activity,
    override val lifecycle: Lifecycle,
    private val parentView: ViewGroup,
    private val onDismissAction: (() -> Unit)? = null,
) : LifecycleOwner {

    private lateinit var rootView: ViewGroup
    protected lateinit var contentView: View
    /**
     * These hold the content's y and the finger's screen y from ACTION_DOWN, and each later event
     * measures the drag from them.
     */
    private var touchStartY = 0f
    private var touchStartRawY = 0f
    /**
     * Set in show and cleared only after the out animation ends, so during that animation show
     * still returns early.
     */
    private var isShowing = false

    /**
     * This registry is separate from the lifecycle passed in and reported to observers; it is
     * RESUMED at construction and DESTROYED in performDismiss.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)

    init {
        lifecycleRegistry.currentState = Lifecycle.State.RESUMED
    }

    protected open fun onDismissed() {
        onDismissAction?.invoke()
    }

    protected open fun getContext2(): Activity {
        return context
    }

    /**
     * Runs from the out-animation's completion callback; the backdrop leaves the parent before
     * subclasses and onDismissAction are notified.
     */
    private fun performDismiss() {
        parentView.removeView(rootView)
        onDismissed()
        lifecycleRegistry.currentState = Lifecycle.State.DESTROYED
        isShowing = false
    }

    // Drag the content down to dismiss it; releasing early snaps it back
    private fun onContentTouch(view: View, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                touchStartY = view.y
                touchStartRawY = event.rawY
            }
            MotionEvent.ACTION_MOVE -> {
                val yOffset = event.rawY - touchStartRawY
                if (yOffset > 0) {
                    view.y = touchStartY + yOffset
                    // With a measured height of 600px, the content closes mid-drag once the offset
                    // passes about 400px, without waiting for release.
                    if (yOffset > view.measuredHeight * DISMISS_TRIGGER_RATIO) {
                        dismiss()
                        return true
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                val yOffset = event.rawY - touchStartRawY
                // On release the lower 0.5 ratio applies: a 600px view dragged more than 300px
                // closes, and anything shorter returns to touchStartY.
                if (yOffset > view.measuredHeight * DISMISS_THRESHOLD_RATIO) {
                    dismiss()
                } else {
                    view.animate().y(touchStartY).start()
                }
            }
            else -> return false
        }
        return true
    }

    private fun onBackdropClick(view: View) {
        dismiss()
    }

    open fun dismiss(): Boolean {
        // Returns false with no effect when not showing; true means the close animation was
        // started.
        if (!isShowing) return false
        contentView.animateOut {
            performDismiss()
        }
        return true
    }

    protected fun initLayout(layoutResId: Int) {
        // Backdrop clicks close the popup; the content's touch listener consumes its own touches,
        // so taps inside the content never reach this listener.
        rootView = FrameLayout(getContext2()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.parseColor(POPUP_BACKGROUND_COLOR))
            setOnClickListener { this@BasePopup.onBackdropClick(it) }
        }
        // Inflated with a null parent, so explicit params pin it to the bottom at full width and
        // its own height.
        contentView = LayoutInflater.from(getContext2())
            .inflate(layoutResId, null)
            .apply {
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.BOTTOM
                }
            }
        rootView.addView(contentView)
        contentView.setOnTouchListener { v, event -> onContentTouch(v, event) }
    }

    protected open fun measureContent(anchor: View) {
        contentView.measure(
            View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.AT_MOST),
            View.MeasureSpec.makeMeasureSpec(getContext2().resources.getDimensionPixelSize(R.dimen.dp_500), View.MeasureSpec.AT_MOST)
        )
    }

    open fun show(anchor: View) {
        if (isShowing) return

        // getLocationOnScreen fills x then y, so this keeps the anchor's top-edge screen y.
        val anchorBottom = IntArray(2).let { loc ->
            anchor.getLocationOnScreen(loc)
            loc[1]
        }

        // Measured EXACTLY at the parent's size, so rootHeight equals parentView.height.
        rootView.measure(
            View.MeasureSpec.makeMeasureSpec(parentView.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(parentView.height, View.MeasureSpec.EXACTLY)
        )
        measureContent(anchor)

        val rootHeight = rootView.measuredHeight
        val contentViewHeight = contentView.measuredHeight
        // Example: with the anchor at screen y 1800, a rootHeight of 1920 and 10dp converting to
        // 30px, y = 1800 - 1920 - 30 = -150.
        val y = anchorBottom - rootHeight - dpToPx(getContext2(), 10)
        rootView.y = y.toFloat()

        parentView.addView(rootView)
        Logger.d(TAG, "show popup window at y: $y, measuredHeight: $rootHeight, contentViewHeight: $contentViewHeight")
        isShowing = true

        contentView.animateIn(contentViewHeight, 0f)
    }

    fun isShowing(): Boolean = isShowing

    companion object {
        private const val TAG = "BasePopupWindow"
        private const val DISMISS_TRIGGER_RATIO = 0.666f
        private const val DISMISS_THRESHOLD_RATIO = 0.5f
        /**
         * ARGB string: alpha 0x80 over black, a roughly half-transparent dim.
         */
        private const val POPUP_BACKGROUND_COLOR = "#80000000"
    }

    // The reader page's names for showing above its bottom bar and closing.
    fun showAbove(anchor: View) = show(anchor)

    fun dismissPopup() {
        dismiss()
    }

    fun isPopupShowing(): Boolean = isShowing()

    /** True when a showing popup started closing. */
    fun dismissIfShowing(): Boolean = dismiss()
}
