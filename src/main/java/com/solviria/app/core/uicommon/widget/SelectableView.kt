/*
 * Keeps stroke and background colours for both states and applies the set for the current state
 * whenever selection or a colour changes. The parent row supplies the selected stroke and both
 * backgrounds through setColors; the normal stroke comes from setNormalStrokeColor.
 */
package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.card.MaterialCardView

/** A card of a [SelectableLinearLayout]: stroked when selected, with its own colours when not. */
class SelectableView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : MaterialCardView(context, attrs) {
    private var normalStrokeColor = 0
    private var selectedStrokeColor = 0
    private var normalBgColor: Int? = null
    private var selectedBgColor: Int? = null
    /**
     * 2dp: at density 2.75 this is 5.5, truncated to 5 px.
     */
    private var strokePx = (2 * resources.displayMetrics.density).toInt()

    init {
        // With no elevation shadow, the stroke alone shows the selection.
        cardElevation = 0f
    }

    fun setNormalStrokeColor(color: Int) {
        normalStrokeColor = color
        applyState()
    }

    internal fun setColors(selectedStroke: Int, normalBg: Int?, selectedBg: Int?) {
        selectedStrokeColor = selectedStroke
        normalBgColor = normalBg
        selectedBgColor = selectedBg
        applyState()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        // super runs first, so applyState reads the new isSelected.
        applyState()
    }

    private fun applyState() {
        strokeColor = if (isSelected) selectedStrokeColor else normalStrokeColor
        // An unselected card whose normal stroke is 0 draws no stroke; a selected card always gets
        // strokePx, even if its colour is 0.
        strokeWidth = if (isSelected || normalStrokeColor != 0) strokePx else 0
        (if (isSelected) selectedBgColor else normalBgColor)?.let { setCardBackgroundColor(it) }
    }
}
