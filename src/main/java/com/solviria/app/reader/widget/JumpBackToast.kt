/*
 * A tappable prompt view that appears at full opacity and, after a delay, fades out over 300 ms
 * and turns GONE. show and showWithClick make it visible and cancel any pending hide or running
 * fade. scheduleHide posts a delayed runnable that starts the fade, while hide skips the fade.
 * Every hide path resets alpha to 1 so the next show starts opaque.
 */
package com.solviria.app.reader.widget

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.solviria.app.reader.R

/**
 * 跳回提示 Toast
 */
class JumpBackToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    private var rootView: View? = null
    /**
     * Holds the pending delayed hide so later calls can remove it; only one is kept at a time.
     */
    private var hideRunnable: Runnable? = null
    /**
     * Fades alpha from 1 to 0 in 300 ms; the end listener turns the view GONE and restores alpha
     * 1.
     */
    private val dismissAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
        duration = 300L
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
                alpha = 1f
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.jump_back_toast, this, true)
        rootView = findViewById<View>(R.id.root)
        visibility = View.GONE
    }

    /**
     * 定时隐藏
     * @param afterMilli 自动隐藏的延迟时间（毫秒）
     * @param onHideComplete 隐藏动画完成后的回调
     */
    fun scheduleHide(afterMilli: Long = 3000L, onHideComplete: (() -> Unit)? = null) {
        // Removing the earlier runnable restarts the timer: calls at 0 ms and 2000 ms with the
        // default delay hide at 5000 ms, and the fade ends at 5300 ms.
        hideRunnable?.let { removeCallbacks(it) }
        hideRunnable = Runnable { startDismiss(onHideComplete) }
        postDelayed(hideRunnable!!, afterMilli)
    }

    private fun startDismiss(onHideComplete: (() -> Unit)?) {
        // Replaces every earlier listener with one carrying this call's callback, so only the
        // latest onHideComplete runs at the end of the fade.
        dismissAnimator.removeAllListeners()
        dismissAnimator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {}
            override fun onAnimationEnd(animation: Animator) {
                visibility = View.GONE
                alpha = 1f
                onHideComplete?.invoke()
            }
            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        dismissAnimator.start()
    }

    /**
     * 立即隐藏
     * @param onHideComplete 隐藏完成后的回调
     */
    fun hide(onHideComplete: (() -> Unit)? = null) {
        hideRunnable?.let { removeCallbacks(it) }
        // Stops a running fade; the fields are set afterwards so the view always ends GONE and
        // opaque, and the callback runs at once.
        dismissAnimator.cancel()
        alpha = 1f
        visibility = View.GONE
        onHideComplete?.invoke()
    }

    /**
     * 显示并设置点击回调
     */
    fun showWithClick(onClick: () -> Unit) {
        hideRunnable?.let { removeCallbacks(it) }
        dismissAnimator.cancel()
        // These are set after cancel because cancelling a running fade fires its end listener,
        // which sets GONE and would otherwise override the VISIBLE below.
        alpha = 1f
        visibility = View.VISIBLE
        setOnClickListener { onClick() }
    }

    /**
     * 响应夜间模式变化，实时更新背景
     */
    override fun onNightModeChanged(isNight: Boolean) {
        // isNight is not read; the drawable is fetched again from the context and set on the
        // inflated root.
        rootView?.background = ContextCompat.getDrawable(context, R.drawable.bg_jump_back_toast)
    }

    companion object

    private var jumpBackClick: (() -> Unit)? = null

    fun setOnJumpBackClick(listener: () -> Unit) {
        jumpBackClick = listener
    }

    /** Shows the prompt (a tap jumps back) and hides it after the usual delay, then [onHidden]. */
    fun show(onHidden: (() -> Unit)? = null) {
        // A tap invokes whichever listener setOnJumpBackClick stored at tap time; if none is set,
        // the tap does nothing.
        showWithClick { jumpBackClick?.invoke() }
        scheduleHide(onHideComplete = onHidden)
    }
}
