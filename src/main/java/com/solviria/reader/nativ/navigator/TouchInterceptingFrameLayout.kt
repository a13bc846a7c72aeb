/*
 * Wraps a child view and decides once per gesture, at ACTION_DOWN, whether to watch it. Unwatched
 * gestures go straight to FrameLayout dispatch. Watched gestures still deliver DOWN and MOVE to
 * the child. A move past touchSlop fires onIntercepted once and the child keeps the gesture. A
 * quick UP either reaches the child when shouldPassThroughTapProvider accepts the down point, or
 * is swallowed: the child gets a synthetic CANCEL and onIntercepted fires. onTouchStateChanged
 * reports true on every DOWN and false on every UP or CANCEL, whether or not the gesture is
 * watched.
 */
package com.solviria.reader.nativ.navigator

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 在 fragment root 外包一层拦截：
 * 需要拦截时，快速 tap（down→up 短于长按超时且未跨过 touchSlop）→ 吞掉 UP，给 child 发 CANCEL，并回调 onIntercepted。
 * 滑动跨过 touchSlop 时也回调一次 onIntercepted，手势照常交给 child。
 *
 * 长按不干扰：child 本来就会处理长按。
 */
class TouchInterceptingFrameLayout(context: Context) : FrameLayout(context) {

    /** 本次手势是否需要拦截的提供者 */
    var shouldInterceptProvider: (() -> Boolean)? = null

    /** 是否应该直接放行点击 */
    var shouldPassThroughTapProvider: ((Float, Float) -> Boolean)? = null

    /** 当 tap 被拦截（快路径或 swipe）时回调 */
    var onIntercepted: (() -> Unit)? = null

    /** 触摸状态变化为 true(按下，可能是长按) / false(抬起或取消) 回调 */
    var onTouchStateChanged: ((Boolean) -> Unit)? = null

    /**
     * Density-scaled pixel distance; crossing it on either axis alone turns a watched gesture into
     * a swipe.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Long-press timeout in milliseconds; a watched UP counts as a quick tap only if it comes
     * sooner than this after the DOWN.
     */
    private val longPressTimeout = ViewConfiguration.getLongPressTimeout().toLong()

    private var downTime = 0L
    private var downX = 0f
    private var downY = 0f
    /**
     * True from a watched DOWN until the first move past touchSlop or the UP; only while it is
     * true can the UP count as a quick tap.
     */
    private var trackingDown = false
    /**
     * Keeps onIntercepted to at most one call per swipe, however many MOVE events cross the slop.
     */
    private var menuDismissedForGesture = false
    /**
     * Set at DOWN and read by MOVE and UP; the next DOWN always overwrites it, so a value left
     * from an earlier gesture has no lasting effect.
     */
    private var interceptGesture = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Report touch began
                onTouchStateChanged?.invoke(true)

                // 只有 provider 返回 true 时才拦截
                interceptGesture = shouldInterceptProvider?.invoke() == true
                // Unwatched gestures reset the tap flags and return early, skipping the position
                // and time capture below.
                if (!interceptGesture) {
                    // 清除当前手势标志，让它回到默认状态
                    trackingDown = false
                    menuDismissedForGesture = false
                    return super.dispatchTouchEvent(ev)
                }

                trackingDown = true
                menuDismissedForGesture = false
                downX = ev.x
                downY = ev.y
                downTime = ev.eventTime
            }
            MotionEvent.ACTION_MOVE -> {
                if (!interceptGesture) return super.dispatchTouchEvent(ev)
                // Example with touchSlop 16: a down at (100,100) and a move to (110,120) gives a
                // dy of 20, which is over 16, so the gesture becomes a swipe.
                if (trackingDown &&
                    (abs(ev.x - downX) > touchSlop || abs(ev.y - downY) > touchSlop)
                ) {
                    // swipe — 放弃对本次手势的缓存，防止意外后续逻辑
                    trackingDown = false
                    if (!menuDismissedForGesture) {
                        menuDismissedForGesture = true
                        onIntercepted?.invoke()
                    }
                }
            }
            MotionEvent.ACTION_UP -> {
                // Report touch ended
                onTouchStateChanged?.invoke(false)

                if (!interceptGesture) return super.dispatchTouchEvent(ev)

                // Example with a 500 ms timeout: a down at 1000 and an up at 1300 with no slop
                // crossed gives 300 < 500, so this is a quick tap.
                val quickTap = trackingDown &&
                    (ev.eventTime - downTime) < longPressTimeout
                trackingDown = false

                // Check if this tap should be passed through
                if (quickTap && shouldPassThroughTapProvider?.invoke(downX, downY) == true) {
                    menuDismissedForGesture = false
                    return super.dispatchTouchEvent(ev) // Pass through to child
                }

                // Returning true consumes the UP, so the child sees DOWN followed by CANCEL and
                // never acts on a click.
                if (quickTap) {
                    // 吞掉 up，给 child 发一个 CANCEL 让它回收内部状态
                    dispatchCancelToChild(ev)
                    onIntercepted?.invoke()
                    interceptGesture = false
                    menuDismissedForGesture = false
                    return true
                }
                // A slow press or a swipe gets its UP delivered normally, and the gesture state is
                // cleared afterwards.
                return super.dispatchTouchEvent(ev).also {
                    interceptGesture = false
                    trackingDown = false
                    menuDismissedForGesture = false
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                // Report touch ended
                onTouchStateChanged?.invoke(false)
                // CANCEL always reaches the child, whether or not the gesture was watched, and
                // then all gesture state is cleared.
                return super.dispatchTouchEvent(ev).also {
                    interceptGesture = false
                    trackingDown = false
                    menuDismissedForGesture = false
                }
            }
        }
        // 默认状态：CANCEL 后 interceptGesture 已清除，后续完整手势直接穿透。
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Copies the UP event, keeping its coordinates and time, and changes only the action; recycle
     * in finally returns the copy to the pool even if the child's dispatch throws.
     */
    private fun dispatchCancelToChild(source: MotionEvent) {
        val cancel = MotionEvent.obtain(source).apply { action = MotionEvent.ACTION_CANCEL }
        try { super.dispatchTouchEvent(cancel) } finally { cancel.recycle() }
    }

    // The navigator sets the providers and callbacks through these.
    @JvmName("provideShouldIntercept")
    fun setShouldInterceptProvider(provider: () -> Boolean) {
        shouldInterceptProvider = provider
    }

    @JvmName("provideShouldPassThroughTap")
    fun setShouldPassThroughTapProvider(provider: (Float, Float) -> Boolean) {
        shouldPassThroughTapProvider = provider
    }

    @JvmName("listenTouchState")
    fun setOnTouchStateChanged(listener: (Boolean) -> Unit) {
        onTouchStateChanged = listener
    }

    @JvmName("listenIntercepted")
    fun setOnIntercepted(listener: () -> Unit) {
        onIntercepted = listener
    }
}
