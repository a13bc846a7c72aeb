/*
 * Shows a reading-position toast with an optional chapter title and back button, then fades it
 * out. show fills the texts, sets the back button and calls applyBackButtonLayout. Only when
 * forceShowToast is set does it schedule hideAfter. Each hideAfter call replaces hideRunnable, and
 * show, hideAfter and hideImmediately all remove it first, so at most one hide is pending. The
 * fade is one shared ObjectAnimator whose listeners are swapped, so the callback from the latest
 * hideAfter runs when the fade ends. onNightModeChanged swaps the drawables for the theme.
 */
package com.solviria.app.reader.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import callback.Action
import com.solviria.app.core.R
import logging.Logger

class ProgressionToast @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {

    private var rootLayout: LinearLayout? = null
    /**
     * The first hide action fades with no callback; hideAfter replaces it with one that carries
     * the caller's onHideComplete.
     */
    private var hideRunnable: Runnable = Runnable { startDismissAnimation() }
    private var positionText: TextView? = null
    private var chapterText: TextView? = null
    private var backButton: AppCompatImageView? = null
    private var textContainer: LinearLayout? = null
    
    /**
     * Fades alpha from 1 to 0 over 300 ms; on end the view is hidden and alpha is restored to 1,
     * so the next show starts opaque.
     */
    private val dismissAnimator: ObjectAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f).apply {
        duration = 300
        addListener(object : android.animation.Animator.AnimatorListener {
            override fun onAnimationEnd(animation: android.animation.Animator) {
                visibility = GONE
                alpha = 1f
            }
            override fun onAnimationStart(animation: android.animation.Animator) {}
            override fun onAnimationCancel(animation: android.animation.Animator) {}
            override fun onAnimationRepeat(animation: android.animation.Animator) {}
        })
    }

    init {
        LayoutInflater.from(context).inflate(com.solviria.app.reader.R.layout.progression_toast, this, true)
        positionText = findViewById(com.solviria.app.reader.R.id.tv_position)
        rootLayout = findViewById(com.solviria.app.reader.R.id.root)
        chapterText = findViewById(com.solviria.app.reader.R.id.tv_chapter_title)
        backButton = findViewById(com.solviria.app.reader.R.id.iv_back)
        textContainer = findViewById(com.solviria.app.reader.R.id.ll_text_container)
    }

    /**
     * 隐藏（带可选回调）
     */
    fun hideAfter(afterMilli: Long = 3000, onHideComplete: Action<Unit>? = null) {
        // Defaults to 3000 ms. Any pending hide is removed first, so repeated calls restart the
        // delay: calls at t=0 and t=2000 give one fade at t=5000, and only the second callback is
        // bound.
        Logger.log(TAG, "hide progression toast")
        removeCallbacks(hideRunnable)
        hideRunnable = Runnable {
            // Clearing the listeners drops the constructor's listener and any earlier callback, so
            // onHideComplete runs once per fade; the new listener repeats the GONE and alpha
            // reset.
            dismissAnimator.removeAllListeners()
            dismissAnimator.addListener(object : android.animation.Animator.AnimatorListener {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    visibility = GONE
                    alpha = 1f
                    onHideComplete?.invoke()
                }
                override fun onAnimationStart(animation: android.animation.Animator) {}
                override fun onAnimationCancel(animation: android.animation.Animator) {}
                override fun onAnimationRepeat(animation: android.animation.Animator) {}
            })
            startDismissAnimation()
        }
        postDelayed(hideRunnable, afterMilli)
    }

    /**
     * 立即隐藏（无需等延迟），并同步执行关闭回调
     */
    fun hideImmediately(onHideComplete: Action<Unit>?) {
        // Listeners are removed before cancel because cancelling a running animator reports
        // onAnimationEnd, which would also fire a callback bound by hideAfter; the callback here
        // then runs synchronously, once.
        removeCallbacks(hideRunnable)
        dismissAnimator.removeAllListeners()
        dismissAnimator.cancel()
        alpha = 1f
        visibility = GONE
        onHideComplete?.invoke()
    }

    /**
     * 显示
     */
    fun show(
        position: String?,
        totalPosition: String?,
        chapterTitle: String?,
        forceShowToast: Boolean,
        showBackButton: Boolean,
        onBackClick: Action<Unit>?,
        onShow: Action<Unit>?,
        onHideComplete: Action<Unit>?
    ) {
        // Both position strings are required; if either is null or empty nothing changes and
        // onShow is not invoked.
        if (position.isNullOrEmpty() || totalPosition.isNullOrEmpty()) return
        
        // 先重置视图状态
        resetState()
        
        // Drops a pending hide, so a toast shown again during its countdown stays up unless
        // forceShowToast schedules a new one.
        removeCallbacks(hideRunnable)
        visibility = VISIBLE
        
        // position_format receives position and totalPosition as its two arguments.
        positionText?.text = resources.getString(com.solviria.app.resource.R.string.position_format, position, totalPosition)

        // Handle chapter title visibility
        if (!chapterTitle.isNullOrEmpty()) {
            chapterText?.visibility = VISIBLE
            chapterText?.text = chapterTitle
        } else {
            chapterText?.visibility = GONE
        }

        if (showBackButton) {
            backButton?.visibility = VISIBLE
            // The lambda captures this call's onBackClick, so each show replaces the previous
            // handler; hiding the button also clears it.
            backButton?.setOnClickListener { onBackClick?.invoke() }
        } else {
            backButton?.visibility = GONE
            backButton?.setOnClickListener(null)
        }
        
        // 根据是否展示返回按钮调整布局
        applyBackButtonLayout(showBackButton)
        
        // Only a forced toast hides itself, after the 3000 ms default; otherwise it stays until
        // hideAfter or hideImmediately is called.
        if (forceShowToast) hideAfter(onHideComplete = onHideComplete)
        
        // 展示完成
        onShow?.invoke()
    }

    private fun startDismissAnimation() {
        // The guard stops a second trigger from restarting the fade from full opacity.
        if (!dismissAnimator.isRunning) dismissAnimator.start()
    }

    /**
     * 重置中间状态：取消动画，恢复透明度与可见性
     */
    private fun resetState() {
        // Cancelling a running fade fires its end listener, which sets GONE, so alpha and
        // visibility are restored after the cancel.
        dismissAnimator.cancel()
        alpha = 1f
        visibility = VISIBLE
    }

    /**
     * 根据是否显示返回按钮调整布局
     */
    private fun applyBackButtonLayout(showBackButton: Boolean) {
        // Returns without changes if either view is missing or the container's params are not
        // margin params, leaving the previous layout in place.
        val layout = rootLayout ?: return
        val container = textContainer ?: return
        val containerParams = container.layoutParams as? ViewGroup.MarginLayoutParams ?: return
        
        if (showBackButton) {
            // 显示返回按钮时：left=10dp, right=20dp, 文本靠左
            val leftPadding = context.resources.getDimensionPixelSize(R.dimen.dp_10)
            val rightPadding = context.resources.getDimensionPixelSize(R.dimen.dp_20)
            layout.setPaddingRelative(leftPadding, layout.paddingTop, rightPadding, layout.paddingBottom)
            // 设置文本容器的左边距，使文本距离返回按钮12dp
            containerParams.marginStart = context.resources.getDimensionPixelSize(R.dimen.dp_12)
            // Reassigning layoutParams applies the changed margin; changing the params object
            // alone does not request a new layout.
            container.layoutParams = containerParams
            // 文本靠左
            layout.gravity = Gravity.CENTER_VERTICAL
            container.gravity = Gravity.CENTER_VERTICAL
        } else {
            // 不显示返回按钮时：left=20dp, right=20dp, 文本居中
            val padding = context.resources.getDimensionPixelSize(R.dimen.dp_20)
            // Equal start and end padding keep the centred text symmetric.
            layout.setPaddingRelative(padding, layout.paddingTop, padding, layout.paddingBottom)
            // 重置文本容器的左边距
            containerParams.marginStart = 0
            container.layoutParams = containerParams
            // 文本居中
            layout.gravity = Gravity.CENTER
            container.gravity = Gravity.CENTER_HORIZONTAL
        }
    }

    /**
     * A theme change swaps only the root background and the back button image; text colours are
     * not touched here.
     */
    override fun onNightModeChanged(isNight: Boolean) {
        // Update root background based on theme
        rootLayout?.background = if (isNight) {
            ContextCompat.getDrawable(context, com.solviria.app.reader.R.drawable.bg_reader_progression_toast_night)
        } else {
            ContextCompat.getDrawable(context, com.solviria.app.reader.R.drawable.bg_reader_progression_toast_day)
        }
        
        if (isNight) {
            backButton?.setImageResource(com.solviria.app.reader.R.drawable.bg_progression_back_button_night)
        } else {
            backButton?.setImageResource(com.solviria.app.reader.R.drawable.bg_progression_back_button_day)
        }
    }

    companion object {
        private const val TAG = "ProgressionToast"
    }
}
