package selection

import android.view.View

/** Told by a navigator when its text selection's menu should show (over [renderView]) or go. */
interface SelectionMenuListener {
    fun hideSelectionMenu()

    fun showSelectionMenu(renderView: View, selectionData: SelectionData)
}
