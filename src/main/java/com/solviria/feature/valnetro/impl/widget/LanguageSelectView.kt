/*
 * A horizontal row holding a text label and an arrow icon, filled from XML attributes, that flips
 * an expanded flag on each tap. A tap flips the flag, turns the arrow to 180 or 0 degrees, then
 * passes the new flag to the registered listener. setExpanded changes the flag from outside and
 * does not call the listener.
 */
package com.solviria.feature.valnetro.impl.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.solviria.feature.valnetro.impl.R
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

class LanguageSelectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var langClickListener: ((Boolean) -> Unit)? = null

    private val languageText: AppCompatTextView
    private val arrowView: AppCompatImageView

    /**
     * Shared by the tap handler and setExpanded; the arrow is turned to 180 degrees while true and
     * 0 while false.
     */
    private var expanded = false

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_voice_sample_lang_select, this, true)

        languageText = findViewById(R.id.selectLangTv)
        arrowView = findViewById(R.id.arrowIv)

        // A missing langText becomes an empty string, and showArrow defaults to true, so the arrow
        // shows unless the XML hides it; the typed array is recycled once read.
        context.obtainStyledAttributes(attrs, R.styleable.LanguageSelectView, 0, 0).run {
            languageText.text = getString(R.styleable.LanguageSelectView_langText) ?: ""
            arrowView.visibility =
                if (getBoolean(R.styleable.LanguageSelectView_showArrow, true)) View.VISIBLE else View.GONE
            recycle()
        }

        setOnClickListener {
            toggleExpanded()
            // Called after the toggle, so the listener gets the new state: a tap on a collapsed
            // view passes true.
            langClickListener?.invoke(expanded)
        }
    }

    fun setLanguageText(text: String) {
        languageText.text = text
    }

    fun setExpanded(isExpanded: Boolean, animate: Boolean = true) {
        // An unchanged value returns early, so the arrow animation is not restarted.
        if (expanded == isExpanded) return
        expanded = isExpanded
        rotateArrow(expanded, animate)
    }

    fun setArrowVisible(visible: Boolean) {
        arrowView.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnLangClickListener(listener: (Boolean) -> Unit) {
        langClickListener = listener
    }

    private fun toggleExpanded() {
        expanded = !expanded
        rotateArrow(expanded)
    }

    private fun rotateArrow(isExpanded: Boolean, animate: Boolean = true) {
        val rotation = if (isExpanded) 180f else 0f
        if (animate) {
            arrowView.animate()
                .rotation(rotation)
                .setDuration(200)
                .setInterpolator(FastOutSlowInInterpolator())
                .start()
        } else {
            // Sets the end angle at once, with no 200 ms transition.
            arrowView.rotation = rotation
        }
    }
}
