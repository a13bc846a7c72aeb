package com.solviria.app.reader.widget.voice

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import com.solviria.app.reader.R

/**
 * A voice's round picture. While the voice plays, a ring around it fills with the playback
 * progress (app:progressWidth wide); a selected avatar is drawn with its ring shown.
 */
class VoiceAvatar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** The picture itself, for image loaders. */
    val avatarView: ImageView = ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER_CROP }

    /** The pictures of a composite avatar (a plan's voices), first shown first. */
    var compositeImages: List<String> = emptyList()
        private set

    private var playing = false
    private var progress = 0f
    private val ringWidth: Float
    private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; color = 0xFF8731FF.toInt() }
    private val ringBounds = RectF()

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.VoiceAvatar)
        ringWidth = a.getDimension(R.styleable.VoiceAvatar_progressWidth, 2 * resources.displayMetrics.density)
        a.recycle()
        ringPaint.strokeWidth = ringWidth
        val inset = ringWidth.toInt()
        addView(avatarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply { setMargins(inset, inset, inset, inset) })
        setWillNotDraw(false)
    }

    /** The picture inside the ring. */
    @JvmName("avatarImageView")
    fun getAvatarView(): ImageView = avatarView

    fun setPlaying(playing: Boolean) {
        if (this.playing == playing) return
        this.playing = playing
        if (!playing) progress = 0f
        invalidate()
    }

    /** [progress] runs from 0 to 1. */
    fun setProgress(progress: Float) {
        this.progress = progress.coerceIn(0f, 1f)
        invalidate()
    }

    fun setDrawableResource(@DrawableRes resId: Int) {
        compositeImages = emptyList()
        avatarView.setImageResource(resId)
    }

    fun setCompositeImages(images: List<String>) {
        compositeImages = images
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (!playing && !isSelected) return
        val half = ringWidth / 2
        ringBounds.set(half, half, width - half, height - half)
        ringPaint.alpha = if (playing) 255 else 96
        canvas.drawArc(ringBounds, -90f, if (playing) 360f * progress else 360f, false, ringPaint)
    }

    companion object {
        /** The avatar shown when nothing more specific is known: a drawable. */
        @Suppress("FunctionName")
        fun Default(@androidx.annotation.DrawableRes resId: Int): VoiceAvatar2 = VoiceAvatar2.Resource(resId)
    }
}

/** What a voice or plan avatar shows: a drawable, or the pictures of a plan's voices. */
sealed class VoiceAvatar2 {
    data class Resource(@DrawableRes override val resId: Int) : DrawableResource()

    data class Composite(override val images: List<String>) : CompositeImages()

    /** [Resource] under the name the dialogue voice list uses. */
    sealed class DrawableResource : VoiceAvatar2() {
        abstract val resId: Int
    }

    /** [Composite] under the name the dialogue voice list uses. */
    sealed class CompositeImages : VoiceAvatar2() {
        abstract val images: List<String>
    }
}
