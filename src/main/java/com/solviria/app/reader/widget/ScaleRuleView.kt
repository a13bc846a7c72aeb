/*
 * Draws a horizontal ruler slider: rounded tick marks, optional numeric labels under the primary
 * ticks, and a vertical indicator at the selected value, all styled from XML attributes read once
 * in init. Values map linearly onto the width minus scalePaddingHorizontal on each side, and
 * valueToX and xToValue are inverses of that mapping. Touches snap to multiples of secondInterval
 * counted from start, move the indicator, vibrate on each change and report through the move
 * listener; lifting the finger reports the final value through the change listener. indicatorX
 * caches the indicator position and is recomputed whenever currentValue or the view size changes.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.solviria.app.core.utils.ClickHaptics
import com.solviria.app.reader.R
import java.util.Locale
import kotlin.math.roundToInt

class ScaleRuleView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0, defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {
    private var viewWidth = 0f
    /**
     * Cached x of the indicator; onSizeChanged, touch handling and setCurrentValue refresh it, so
     * drawIndicator never recomputes it.
     */
    private var indicatorX = 0f
    // 当前选中的值
    private var currentValue = 0f

    // 起始值
    private var start: Float = 0f

    // 结束值
    private var end: Float = 100f

    // 主刻度之间的间隔
    private var primaryInterval: Float = 10f

    // 次级刻度之间的间隔
    private var secondInterval: Float = 2f

    // 指示器颜色
    private var indicatorColor: Int = Color.RED

    // 刻度颜色
    private var scaleColor: Int = Color.BLACK

    // 单位标签
    private var unit: String = ""
    // 画笔对象
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    // 主刻度高度
    private var primaryScaleHeight: Float = 20f

    // 主刻度宽度
    private var primaryScaleWidth: Float = 4f

    // 主刻度圆角半径
    private var primaryScaleRadius: Float = 2f

    // 次级刻度高度
    private var secondScaleHeight: Float = 12f

    // 次级刻度宽度
    private var secondScaleWidth: Float = 2f

    // 次级刻度圆角半径
    private var secondScaleRadius: Float = 1f

    // 指示器高度
    private var indicatorHeight: Float = 30f

    // 指示器宽度
    private var indicatorWidth: Float = 4f

    // 指示器圆角半径
    private var indicatorRadius: Float = 2f

    private var valueMarginTop: Float = 8f

    private var valueTextSize: Float = 24f

    private var valueTextColor: Int = Color.BLACK

    // 值的小数位数
    private var valueDecimalPlaces: Int = 1

    // 起始点显示值
    private var startDisplayValue: String? = null

    // 结束点显示值
    private var endDisplayValue: String? = null

    // 刻度尺背景
    private var scaleBackground: Drawable? =null

    private var scalePaddingHorizontal:Float=0f

    private var scaleRulerHeight:Float=0f

    /**
     * Values below 2 mean every primary tick gets a label; see computeTicks.
     */
    private var maxDisplayedValues: Int = -1
    init {

        context.theme.obtainStyledAttributes(attrs, R.styleable.ScaleRuleView, defStyleAttr, defStyleRes).apply {
            try {
                // 加载自定义属性
                start = getFloat(R.styleable.ScaleRuleView_start, start)
                end = getFloat(R.styleable.ScaleRuleView_end, end)
                primaryInterval = getFloat(R.styleable.ScaleRuleView_primaryInterval, primaryInterval)
                secondInterval = getFloat(R.styleable.ScaleRuleView_secondInterval, secondInterval)
                indicatorColor = getColor(R.styleable.ScaleRuleView_indicatorColor, indicatorColor)
                scaleColor = getColor(R.styleable.ScaleRuleView_scaleColor, scaleColor)
                scaleBackground = getDrawable(R.styleable.ScaleRuleView_scaleBackground)
                unit = getString(R.styleable.ScaleRuleView_unit) ?: ""
                primaryScaleHeight = getDimension(R.styleable.ScaleRuleView_primaryScaleHeight, primaryScaleHeight)
                primaryScaleWidth = getDimension(R.styleable.ScaleRuleView_primaryScaleWidth, primaryScaleWidth)
                primaryScaleRadius = getDimension(R.styleable.ScaleRuleView_primaryScaleRadius, primaryScaleRadius)
                secondScaleHeight = getDimension(R.styleable.ScaleRuleView_secondScaleHeight, secondScaleHeight)
                secondScaleWidth = getDimension(R.styleable.ScaleRuleView_secondScaleWidth, secondScaleWidth)
                secondScaleRadius = getDimension(R.styleable.ScaleRuleView_secondScaleRadius, secondScaleRadius)
                indicatorHeight = getDimension(R.styleable.ScaleRuleView_indicatorHeight, indicatorHeight)
                indicatorWidth = getDimension(R.styleable.ScaleRuleView_indicatorWidth, indicatorWidth)
                indicatorRadius = getDimension(R.styleable.ScaleRuleView_indicatorRadius, indicatorRadius)
                valueMarginTop = getDimension(R.styleable.ScaleRuleView_valueMarginTop, valueMarginTop)
                scalePaddingHorizontal = getDimension(R.styleable.ScaleRuleView_scalePaddingHorizontal, scalePaddingHorizontal)
                // Read after primaryScaleHeight, so when the attribute is absent the ruler band
                // defaults to the primary tick height.
                scaleRulerHeight = getDimension(R.styleable.ScaleRuleView_scaleRulerHeight, primaryScaleHeight)
                valueTextColor = getColor(R.styleable.ScaleRuleView_valueTextColor, Color.BLACK)
                valueTextSize = getDimension(R.styleable.ScaleRuleView_valueTextSize, 24f)
                valueDecimalPlaces = getInt(R.styleable.ScaleRuleView_valueDecimalPlaces, 1)
                startDisplayValue = getString(R.styleable.ScaleRuleView_startDisplayValue)
                endDisplayValue = getString(R.styleable.ScaleRuleView_endDisplayValue)
                maxDisplayedValues = getInt(R.styleable.ScaleRuleView_maxDisplayedValues, -1)
            } finally {
                recycle()
            }
        }

        // 初始化当前值为起始值
        currentValue = start
        // Lets the background drawable request redraws; verifyDrawable accepts it, so those
        // requests reach this view.
        scaleBackground?.callback=this
    }

    /**
     * 刻度显示数字的个数，主要用于当刻度间隔较小时，限制显示的数字个数。
     * 取值为正整数，默认不限制
     */
    fun setMaxDisplayedValues(maxValues: Int) {
        // A value of 1 or less behaves like the default and labels all primary ticks; 2 labels
        // only the first and last step.
        maxDisplayedValues = maxValues
        invalidate() // 重新绘制
    }

    /**
     * Returns the step indices whose labels are drawn. primaryEvery is the number of secondary
     * steps in one primary step, so primaryInterval must be at least secondInterval, or the modulo
     * divides by zero. With start 0, end 100 and intervals 10 and 2 there are 50 steps, and the
     * primary ticks fall at 0, 5, ..., 50 (11 ticks). A limit of 6 gives stride (11 / 5f).toInt()
     * = 2 and picks elements 0, 2, 4, 6, 8, 10, which are steps 0, 10, 20, 30, 40, 50.
     */
    private fun computeTicks(totalSteps: Int): Set<Int> {
        val primaryEvery = (primaryInterval / secondInterval).toInt()
        val allTicks = (0..totalSteps).filter { it % primaryEvery == 0 }.toSet()
        if (maxDisplayedValues < 2) return allTicks
        if (maxDisplayedValues == 2) return setOf(0, totalSteps)
        val need = maxDisplayedValues.coerceAtMost(allTicks.size)
        if (need <= 2) return setOf(0, totalSteps)
        val stride = (allTicks.size / (need - 1f)).toInt()
        return (0 until need).map {
            // toSet keeps insertion order, so elementAt walks the ticks from left to right; the
            // cap keeps the index inside the set.
            allTicks.elementAt((it * stride).coerceAtMost(allTicks.size - 1))
        }.toSet()
    }

    private fun drawScale(canvas: Canvas) {
        // 绘制刻度
        val scaleTop = paddingTop.toFloat()
        val scaleHeight  = if (scaleRulerHeight>0) scaleRulerHeight else primaryScaleHeight
        // Ticks of both sizes are centered vertically on the ruler band that starts at paddingTop.
        val centerY = scaleTop + scaleHeight / 2f


        // 计算总刻度数
        val totalSteps = ((end - start) / secondInterval).toInt()

        paint.textSize=valueTextSize
        // The text baseline sits below the ruler band and valueMarginTop, pushed down by one text
        // size so the glyphs clear the margin.
        val yAxisPosition = (paddingTop + scaleHeight + valueMarginTop + paint.textSize).toFloat()
        val displayed = computeTicks(totalSteps)
        for (i in 0..totalSteps) {
            val value = start + i * secondInterval
            val x = valueToX(value)
            val isPrimary = i % (primaryInterval / secondInterval).toInt() == 0
            if (isPrimary) {
                // 绘制主刻度 - 使用圆角矩形
                paint.color = scaleColor
                drawRoundedRect(
                    canvas,
                    x - primaryScaleWidth / 2,
                    centerY - primaryScaleHeight / 2,
                    x + primaryScaleWidth / 2,
                    centerY + primaryScaleHeight / 2,
                    primaryScaleRadius
                )
                // 只绘制主刻度的数字标签，只显示主刻度值
                if (i in displayed){
                    // This is exact float equality. A value snapped inside the range comes from
                    // the same start + n * secondInterval formula and matches, but a value set
                    // through setCurrentValue that lies off the grid highlights no label.
                    paint.color = if (value == currentValue) {
                        indicatorColor
                    } else {
                        valueTextColor
                    }
                    paint.isFakeBoldText = true
                    val txt = getDisplayText(value)
                    val txtWidth = paint.measureText(txt)
                    // The left edge is clamped between 0 and width - txtWidth, so labels at both
                    // ends stay fully inside the view.
                    canvas.drawText(
                        txt,
                        (x - txtWidth / 2).coerceIn(0f, width - txtWidth),
                        yAxisPosition,
                        paint
                    )
                }
            } else {
                // 绘制次级刻度 - 使用圆角矩形
                paint.color = scaleColor
                drawRoundedRect(
                    canvas,
                    x - secondScaleWidth / 2,
                    centerY - secondScaleHeight / 2,
                    x + secondScaleWidth / 2,
                    centerY + secondScaleHeight / 2,
                    secondScaleRadius
                )
            }
        }
    }

    // 根据小数位数格式化数值和单位
    private fun formatValue(value: Float, unit: String): String {
        // Only 0 to 3 decimal places are supported; any other count falls back to one place.
        val formatPattern = when (valueDecimalPlaces) {
            0 -> "%.0f"
            1 -> "%.1f"
            2 -> "%.2f"
            3 -> "%.3f"
            else -> "%.1f"
        }
        // unit is appended to the format pattern itself, so a literal percent sign in it must be
        // written as %%. Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, formatPattern + unit, value)
    }

    // 获取显示文本，考虑自定义显示值
    private fun getDisplayText(value: Float): String {
        // Matched by exact equality, so the end label replaces the number only when end lies on a
        // step (see the truncation in drawScale).
        if (startDisplayValue != null && value == start) {
            return startDisplayValue!!
        }
        if (endDisplayValue != null && value == end) {
            return endDisplayValue!!
        }
        return formatValue(value, unit)
    }

    // 绘制圆角矩形的辅助方法
    private fun drawRoundedRect(
        canvas: Canvas, left: Float, top: Float, right: Float, bottom: Float, radius: Float
    ) {
        val rect = RectF(left, top, right, bottom)
        canvas.drawRoundRect(rect, radius, radius, paint)
    }

    private fun drawIndicator( canvas: Canvas) {
        paint.color = indicatorColor
        paint.style = Paint.Style.FILL

        val scaleHeight  = if (scaleRulerHeight>0) scaleRulerHeight else primaryScaleHeight
        // The indicator is centered on the same vertical middle as the ticks, so a taller
        // indicator extends equally above and below the ruler band.
        val scaleTop = paddingTop + scaleHeight / 2f - indicatorHeight / 2f
        val scaleBottom = paddingTop + scaleHeight / 2f + indicatorHeight / 2f

        drawRoundedRect(
            canvas,
            indicatorX - indicatorWidth / 2f,
            scaleTop,
            indicatorX + indicatorWidth / 2f,
            scaleBottom,
            indicatorRadius
        )
    }

    private var valueChangeListener: OnValueChangeListener? = null

    private var valueMoveListener: OnValueMoveListener? = null

    /**
     * The value held when the finger went down, restored on ACTION_CANCEL.
     */
    private var pressedValue = 0f

    // 将X坐标转换为值
    private fun xToValue(x: Float): Float = start + (x - scalePaddingHorizontal) / (width - 2 * scalePaddingHorizontal) * (end - start)

    /**
     * Rounds to the nearest step and clamps the result to start..end. Example: with width 220,
     * padding 10, range 0..100 and interval 2, a touch at x 120 gives xToValue 55. Then 55 / 2 =
     * 27.5 rounds to 28, so the value is 56 and valueToX(56) = 122. Touches outside the track
     * clamp to start or end.
     */
    private fun snapToStep(raw: Float): Float {
        val steps = ((raw - start) / secondInterval).roundToInt()
        return (start + steps * secondInterval).coerceIn(start, end)
    }

    private fun valueToX(value: Float): Float {
        return scalePaddingHorizontal + ((value - start) / (end - start) * (width - 2 * scalePaddingHorizontal))
    }


    /**
     * Needed because init makes this view the background's callback; without it, invalidations
     * coming from the drawable would be ignored.
     */
    override fun verifyDrawable(who: Drawable): Boolean {
        return who === scaleBackground || super.verifyDrawable(who)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Draws with the bounds set in onSizeChanged, before the ticks and indicator, so they
        // appear on top.
        scaleBackground?.draw(canvas)
        // 绘制刻度
        drawScale(canvas)
        // 绘制指示器
        drawIndicator(canvas)

    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val specMode = MeasureSpec.getMode(heightMeasureSpec)
        // The height is computed only when the parent leaves it open. It adds the ruler band,
        // valueMarginTop, 1.5 text sizes for the label line and the vertical padding, for example
        // 20 + 8 + 24 * 1.5 = 64 plus padding.
        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.UNSPECIFIED) {
            // 计算包含文本和内边距的总高度
            val totalHeight = (if (scaleRulerHeight>0) scaleRulerHeight else primaryScaleHeight) + valueMarginTop + valueTextSize * 1.5f + paddingTop + paddingBottom
            setMeasuredDimension(
                getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), resolveSizeAndState(totalHeight.toInt(), heightMeasureSpec, 0)
            )
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 设置刻度尺区域的边界
        val scaleHeight  = if (scaleRulerHeight>0) scaleRulerHeight else primaryScaleHeight
        val scaleTop = paddingTop.toFloat()
        val scaleBottom = scaleTop + scaleHeight

        // 设置scaleBackground的边界
        scaleBackground?.setBounds(
            0, scaleTop.toInt(), width, scaleBottom.toInt()  // 水平填充整个宽度
        )
        viewWidth = width.toFloat()
        // valueToX depends on width, so the cached indicator position is stale after any resize.
        indicatorX = valueToX(currentValue)
    }

    // 设置值改变监听器
    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        valueChangeListener = listener
    }

    // 定义值改变监听器接口
    interface OnValueChangeListener {
        /**
         * 抬起手指时调用
         * @param value 当前值
         */
        fun onValueChanged(value: Float)
    }

    // 设置值移动监听器
    fun setOnValueMoveListener(listener: OnValueMoveListener) {
        valueMoveListener = listener
    }

    // 定义值移动监听器接口
    interface OnValueMoveListener {
        /**
         * 按下或拖动时调用
         * @param value 当前值
         */
        fun onValueMoved(value: Float)
    }
    // 处理触摸事件
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // 记录初始位置
                pressedValue = currentValue
                // Jumps straight to the touched step. Vibration and redraw happen only when the
                // snapped value changes, but the move listener is called on every down and move
                // event.
                val clampedValue = snapToStep(xToValue(event.x))
                if (currentValue != clampedValue) {
                    currentValue = clampedValue
                    indicatorX = valueToX(clampedValue)
                    invalidate()
                    ClickHaptics.vibrate(context)
                }
                valueMoveListener?.onValueMoved(currentValue)
                // Returning true claims the gesture, so the following move, up and cancel events
                // are delivered here.
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                // 更新当前值
                val clampedValue = snapToStep(xToValue(event.x))
                if (currentValue != clampedValue) {
                    currentValue = clampedValue
                    indicatorX = valueToX(clampedValue)
                    invalidate()
                    ClickHaptics.vibrate(context)
                }
                valueMoveListener?.onValueMoved(currentValue)
                return true
            }

            // ACTION_UP reports the final value. ACTION_CANCEL restores the value held at
            // ACTION_DOWN and reports that.
            MotionEvent.ACTION_UP -> {
                // No snapping or redraw is done here; currentValue already holds the last snapped
                // value from down or move.
                valueChangeListener?.onValueChanged(currentValue)
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                currentValue = pressedValue
                indicatorX = valueToX(currentValue)
                invalidate()
                valueChangeListener?.onValueChanged(currentValue)
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    /**
     * 设置当前值
     */
    fun setCurrentValue(value: Float) {
        // Clamps to start..end but does not snap to a step, and it calls no listener and triggers
        // no vibration.
        currentValue = value.coerceIn(start, end)

        // 更新指示器位置
        indicatorX = valueToX(currentValue)

        // 重绘
        invalidate()
    }
}
