/*
 * Builds its children in code. A vertical title and subtitle column sits centred in the frame,
 * with two horizontal action rows pinned to the start and end edges. setTitleBarConfig colours the
 * background and both texts. addAction makes an icon or text view, puts it in the row for its
 * side, then hands it to the action's bind.
 */
package com.solviria.app.core.uicommon.titlebar

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import app.titlebar.ActionBtn
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionBtnType
import com.solviria.app.core.uicommon.titlebar.actionbtn.ActionDirection
import titlebar.TitleBarConfig

/** The page's top bar: a centred title and subtitle, with actions on the left and right. */
class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * LinearLayout defaults to horizontal, so actions on one side line up in a row in the order
     * they are added.
     */
    private val leftActions = LinearLayout(context)
    private val rightActions = LinearLayout(context)
    private val titleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        maxLines = 1
    }
    private val subtitleView = TextView(context).apply {
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        maxLines = 1
        // Stays hidden until setSubtitleText receives non-empty text.
        visibility = GONE
    }

    init {
        val center = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(titleView)
            addView(subtitleView)
        }
        // The column is added first, so action rows added after it draw on top where they overlap.
        // It is centred in the whole bar, not in the space between the rows.
        addView(center, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER))
        addView(leftActions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.START))
        addView(rightActions, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.END))
    }

    var titleText: CharSequence?
        get() = titleView.text
        set(value) {
            titleView.text = value
        }

    fun setTitleText(@StringRes resId: Int) {
        titleView.setText(resId)
    }

    /** Empty text hides the subtitle. */
    fun setSubtitleText(text: CharSequence?) {
        subtitleView.text = text
        // Null hides the subtitle just as empty text does.
        subtitleView.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
    }

    fun setTitleBarConfig(config: TitleBarConfig) {
        // Both values are colour resource ids, resolved against this view's context.
        setBackgroundColor(ContextCompat.getColor(context, config.backgroundColorRes))
        val textColor = ContextCompat.getColor(context, config.titleColorRes)
        titleView.setTextColor(textColor)
        subtitleView.setTextColor(textColor)
    }

    /** Adds [action]'s view on the [direction] side and returns it. */
    fun addAction(direction: ActionDirection, action: ActionBtn): View {
        // 48dp in pixels: at density 3 this is 144, so an icon action is 144 px wide and a text
        // action gets 36 px padding on each side.
        val size = (48 * resources.displayMetrics.density).toInt()
        val view: View = when (action.type) {
            ActionBtnType.ICON -> ImageView(context).apply { scaleType = ImageView.ScaleType.CENTER }
            ActionBtnType.TEXT -> TextView(context).apply {
                gravity = Gravity.CENTER
                setPadding(size / 4, 0, size / 4, 0)
                // The title's colour is copied when the view is created, so text actions added
                // before setTitleBarConfig keep the old colour.
                setTextColor(titleView.currentTextColor)
            }
        }
        // Icons get a square slot; text actions take the width of their text plus padding.
        val width = if (action.type == ActionBtnType.ICON) size else LayoutParams.WRAP_CONTENT
        val container = if (direction == ActionDirection.LEFT) leftActions else rightActions
        container.addView(view, LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT))
        // bind runs after the view is in its row, so its layout params are already set.
        action.bind(view)
        return view
    }

    /** The title's own view, for pages that decorate it. */
    val titleTextView: TextView get() = titleView
}
