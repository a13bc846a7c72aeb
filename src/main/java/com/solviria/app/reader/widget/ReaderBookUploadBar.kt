/*
 * Shows one of three slide-down bars (uploading, success, error), driven by a single UploadState.
 * setState ignores equal states and passes the rest to applyState. applyState picks the bar,
 * starts or stops the spinning upload icon and, for Success, schedules hideBar after 3000 ms.
 * showBar slides the old bar out and the new one in, and the slide helpers share isAnimating and
 * currentBar. hideRunnable is removed on every state change, so an old hide cannot close a newer
 * bar. The error bar's retry and close buttons read their callbacks from the current Error state.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import callback.Action
import com.solviria.app.core.extensions.setOnSafeClick as setOnSingleClickListener
import com.solviria.app.reader.manager.conversion.model.ConversionUploadMessage
import com.solviria.app.resource.R
import app.reader.databinding.BookUploadBarBinding
import logging.Logger

class ReaderBookUploadBar @JvmOverloads constructor(
    context: Context, 
    attrs: AttributeSet? = null, 
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), NightModeListener {
    
    /**
     * True while a slide runs; showBar uses it to cancel the current bar's animation before
     * starting a new transition.
     */
    private var isAnimating = false
    /**
     * Tracks the icon animation so that repeated start and stop calls do nothing.
     */
    private var isRotating = false
    private var uploadAnimation: Animation? = null
    private val binding = BookUploadBarBinding.inflate(LayoutInflater.from(context), this, true)
    /**
     * One shared instance, so removeCallbacks cancels exactly the hide posted by scheduleHide.
     */
    private val hideRunnable = Runnable { hideBar() }

    // Track current visible bar
    private var currentBar: View? = null

    // 内部状态（单一状态源）
    private var state: UploadState = UploadState.Idle

    init { bindClickListeners() }

    /**
     * Uses data-class equality. Uploading(40, Book) sent twice is skipped, while two Error states
     * holding different callback objects count as different and are applied again.
     */
    fun setState(newState: UploadState) {
        if (state == newState) {
            Logger.log(TAG, "State unchanged: $newState")
            return
        }
        Logger.log(TAG, "State change: $state -> $newState")
        this.state = newState
        applyState(newState)
    }

    /**
     * Sets Idle directly without applyState, so a following setState(Idle) is ignored as
     * unchanged. currentBar is cleared after its slide-out starts.
     */
    fun hideBar() {
        removeCallbacks(hideRunnable)
        currentBar?.let { slideOutBar(it) }
        state = UploadState.Idle
        currentBar = null
        stopIconRotation()
    }

    override fun onNightModeChanged(isNight: Boolean) {
        // Recolours all three bars, whichever one is showing, so a bar shown later already matches
        // the theme; the error icon is set the same way for both modes.
        Logger.log(TAG, "onDayNightModeChange: isNight=$isNight")
        fun color(id: Int) = ContextCompat.getColor(context, id)

        // Uploading
        binding.actionView.root.setBackgroundColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_uploading_bg))
        binding.actionView.uploadingTv.setTextColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_uploading_text_color))

        // Success
        binding.statusView.root.setBackgroundColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_success_bg))
        binding.statusView.successTv.setTextColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_success_text_color))

        // Error
        binding.progressView.root.setBackgroundColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_failed_bg))
        binding.progressView.errorTv.setTextColor(color(com.solviria.app.reader.R.color.reader_color_upload_state_failed_text_color))
        binding.progressView.errorIv.setImageResource(com.solviria.app.reader.R.drawable.ic_error_close)
    }

    private fun applyState(state: UploadState) {
        // Any state change cancels a pending hide, so a Success timer cannot close an Uploading or
        // Error bar shown within its 3000 ms.
        removeCallbacks(hideRunnable)
        when (state) {
            is UploadState.Idle -> hideBar()

            is UploadState.Uploading -> {
                // The text is updated even when the uploading bar is already current; showBar then
                // returns early, so progress updates refresh the text without animating again.
                binding.actionView.uploadingTv.text = getUploadingText(state.progress, state.message)
                startIconRotation()
                showBar(binding.actionView.root)
            }

            is UploadState.Success -> {
                stopIconRotation()
                showBar(binding.statusView.root)
                // 成功提示延迟隐藏
                scheduleHide(3000)
            }

            is UploadState.Error -> {
                stopIconRotation()
                showBar(binding.progressView.root)
            }
        }
    }

    private fun showBar(target: View?) {
        // Asking for the same bar again does nothing, which keeps repeated Uploading updates in
        // place.
        if (currentBar == target) return
        if (isAnimating) {
            // Only currentBar's animation is cancelled, which is the bar that was sliding in; an
            // older bar that is sliding out keeps its animation.
            cancelSlideAnimation()
        }
        val old = currentBar
        currentBar = target
        // When the old bar finishes, onSlideOutEnd finds it is no longer currentBar and leaves the
        // container visible for the new one.
        old?.let { slideOutBar(it) }
        target?.let { slideInBar(it) }
    }

    private fun slideInBar(view: View) {
        binding.uploadBarLayout.visibility = VISIBLE
        view.visibility = INVISIBLE
        // Posting waits until after layout, so view.height is measured before the slide starts.
        // INVISIBLE keeps the bar laid out but unseen meanwhile.
        view.post { startSlideIn(view) }
    }

    private fun startSlideIn(view: View) {
        // A 48 px bar starts at translationY -48 and decelerates to 0 over 300 ms.
        view.translationY = -view.height.toFloat()
        view.visibility = VISIBLE
        isAnimating = true
        view.animate()
            .translationY(0f)
            .setDuration(300L)
            .setInterpolator(DecelerateInterpolator())
            .withEndAction { onSlideInEnd() }
            .start()
    }

    private fun onSlideInEnd() {
        isAnimating = false
    }

    private fun slideOutBar(view: View) {
        // Slides up by its own height, the reverse of startSlideIn, speeding up as it goes.
        val height = view.height.toFloat()
        isAnimating = true
        view.animate()
            .translationY(-height)
            .setDuration(300L)
            .setInterpolator(AccelerateInterpolator())
            .withEndAction { onSlideOutEnd(view) }
            .start()
    }

    private fun onSlideOutEnd(view: View) {
        view.visibility = GONE
        // The container hides only when the bar that finished is still the current one.
        if (view == currentBar) {
            binding.uploadBarLayout.visibility = GONE
        }
        isAnimating = false
    }

    private fun cancelSlideAnimation() {
        currentBar?.animate()?.cancel()
        isAnimating = false
    }

    private fun startIconRotation() {
        if (isRotating) return
        Logger.log(TAG, "startUploadingIconRotate")
        // Loaded fresh on each start; its listener sets isRotating when the animation starts and
        // clears it when it ends.
        val anim = AnimationUtils.loadAnimation(context, com.readify.app.cn.R.anim.rotate_forever).apply {
            setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationEnd(animation: Animation) { isRotating = false }
                override fun onAnimationStart(animation: Animation) { isRotating = true }
                override fun onAnimationRepeat(animation: Animation) {}
            })
        }
        uploadAnimation = anim
        binding.actionView.uploadingIv.startAnimation(anim)
    }

    private fun stopIconRotation() {
        if (!isRotating) return
        Logger.log(TAG, "stopUploadingIconRotate")
        // isRotating is cleared here directly rather than through the listener.
        binding.actionView.uploadingIv.clearAnimation()
        uploadAnimation = null
        isRotating = false
    }

    private fun scheduleHide(delayMs: Long) {
        removeCallbacks(hideRunnable)
        postDelayed(hideRunnable, delayMs)
    }

    /**
     * Pdf shows a fixed message with no percentage. Book appends the percentage only when it is
     * positive: progress 0 gives the base text, 37 gives "base 37%".
     */
    private fun getUploadingText(progress: Int, message: ConversionUploadMessage): String {
        return when (message) {
            ConversionUploadMessage.Pdf -> context.getString(R.string.str_pdf_convert_uploading)
            ConversionUploadMessage.Book -> {
                val base = context.getString(R.string.str_upload_in_progress)
                if (progress > 0) "$base $progress%" else base
            }
        }
    }

    private fun bindClickListeners() {
        // Retry acts only while the state is Error; in any other state the click does nothing.
        binding.progressView.retryBtn.setOnSingleClickListener {
            (state as? UploadState.Error)?.onRetry?.invoke()
        }
        binding.progressView.closeIv.setOnSingleClickListener {
            // hideBar 会把状态重置为 Idle，先取出错误状态
            val errorState = state as? UploadState.Error
            hideBar()
            // onClose runs after the bar has started sliding out and the state is already Idle.
            errorState?.onClose?.invoke()
        }
    }

    /**
     * The single source for which bar shows; Error's toString prints only whether each callback is
     * present.
     */
    sealed class UploadState {
        data object Idle : UploadState() {
            override fun toString() = "UploadStateUiState.Idle"
        }

        data class Uploading(val progress: Int, val message: ConversionUploadMessage) : UploadState() {
            override fun toString() = "UploadStateUiState.Uploading(progress=$progress, message=$message)"
        }

        data object Success : UploadState() {
            override fun toString() = "UploadStateUiState.Success"
        }

        data class Error(val onRetry: Action<Unit>? = null, val onClose: Action<Unit>? = null) : UploadState() {
            override fun toString() = "UploadStateUiState.Error(onRetry=${onRetry != null}, onClose=${onClose != null})"
        }
    }

    companion object {
        private const val TAG = "ReaderBookUploadBar"
    }
}
