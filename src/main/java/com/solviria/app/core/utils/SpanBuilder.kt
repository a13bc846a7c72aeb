/*
 * Wraps a fixed string in a SpannableString and lets callers chain color, gradient and click spans
 * onto substrings found by their text. Each add method finds the first occurrence of the given
 * text, spans that range and returns the builder, so callers chain calls and then read spannable.
 * A gradient span measures the text before the match on its own line, so its shader starts where
 * the match is drawn.
 */
package com.solviria.app.core.utils

import android.graphics.LinearGradient
import android.graphics.Shader
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorInt

class SpanBuilder(private val fullText: String) {

    // 核心的可变 Spannable
    val spannable: SpannableString = SpannableString(fullText)

    private fun applyEffect(effectText: String, action: (start: Int, end: Int) -> Unit) {
        // Only the first occurrence gets the effect. Text that does not occur leaves the spannable
        // unchanged.
        val start = spannable.toString().indexOf(effectText)
        if (start != -1) {
            val end = start + effectText.length
            action(start, end) // 应用效果
        }
    }

    /**
     * 1. 添加颜色效果
     */
    fun addColorEffect(effectText: String, @ColorInt color: Int): SpanBuilder {
        applyEffect(effectText) { start, end ->
            spannable.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    /**
     * 2. 添加渐变效果
     */
    fun addGradientEffect(effectText: String, colors: IntArray): SpanBuilder {
        // Fewer than two colors cannot form a gradient, so the call does nothing.
        if (colors.size < 2) return this // 至少需要两种颜色
        applyEffect(effectText) { start, end ->
            val gradientSpan = GradientSpan(effectText, colors).apply {
                // Example: fullText "Hi\nBuy now" with effectText "now" gives start 7;
                // lastIndexOf('\n', 6) is 2, so the prefix is substring(3, 7), "Buy ". At start 0,
                // the search returns -1 and the prefix is empty.
                linePrefix = fullText.substring(fullText.lastIndexOf('\n', start - 1) + 1, start)
            }
            spannable.setSpan(gradientSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }

    /**
     * 3. 添加点击事件
     */
    fun addClickEffect(effectText: String, listener: View.OnClickListener): SpanBuilder {
        // Click spans only respond when the TextView uses a movement method such as
        // LinkMovementMethod.
        applyEffect(effectText) { start, end ->
            spannable.setSpan(OnClickSpan(listener), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return this
    }


    // --- 内部 Span 实现类 ---

    private class OnClickSpan(private val listener: View.OnClickListener) : ClickableSpan() {
        override fun onClick(widget: View) {
            listener.onClick(widget)
        }
    }

    private class GradientSpan(private val text: String, private val colors: IntArray) :
        CharacterStyle() {
        // Text on the same line before the span, used to place the gradient at the span start.
        var linePrefix: String = ""

        override fun updateDrawState(tp: TextPaint) {
            // The gradient runs from the span's left edge across the text width and text size.
            // Beyond that range, CLAMP repeats the edge colors.
            val textWidth = tp.measureText(text)
            // Measured with the same paint as the span, so the offset matches the drawn width of
            // the preceding text.
            val startX = tp.measureText(linePrefix)
            // 文字从左到右的渐变 (LinearGradient)
            val shader = LinearGradient(
                startX, 0f, startX + textWidth, tp.textSize,
                colors, null, Shader.TileMode.CLAMP
            )
            tp.shader = shader
        }
    }
}
