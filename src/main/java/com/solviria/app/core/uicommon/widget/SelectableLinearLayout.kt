package com.solviria.app.core.uicommon.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.core.view.children

/**
 * A row of choices, one selected at a time: a tap on a child selects it and tells the listener
 * its index and id. [SelectableView] children show the selection with the row's colours.
 */
class SelectableLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {
    private var listener: ((index: Int, viewId: Int) -> Unit)? = null
    private var selectedStrokeColor = 0
    private var selectedBgColor: Int? = null
    private var normalBgColor: Int? = null

    fun setOnSelectChangeListener(listener: (index: Int, viewId: Int) -> Unit) {
        this.listener = listener
    }

    fun setSelectedStrokeColor(color: Int) {
        selectedStrokeColor = color
        applyColors()
    }

    fun setSelectedBgColor(color: Int) {
        selectedBgColor = color
        applyColors()
    }

    fun setNormalBgColor(color: Int) {
        normalBgColor = color
        applyColors()
    }

    /** Selects the child with [viewId] (View.NO_ID clears the selection) without telling the listener. */
    @Suppress("UNUSED_PARAMETER")
    fun setCurrentSelected(viewId: Int, animate: Boolean) {
        children.forEach { it.isSelected = it.id == viewId && viewId != View.NO_ID }
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        (child as? SelectableView)?.setColors(selectedStrokeColor, normalBgColor, selectedBgColor)
        child.setOnClickListener { view ->
            setCurrentSelected(view.id, true)
            listener?.invoke(indexOfChild(view), view.id)
        }
    }

    private fun applyColors() {
        children.forEach { (it as? SelectableView)?.setColors(selectedStrokeColor, normalBgColor, selectedBgColor) }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
}
