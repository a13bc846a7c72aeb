// Stand-in for the React Native host module's translation bottom sheet: a plain dialog fragment
// that keeps its scene and callbacks and reports its dismissal; no RN scene is rendered.
package com.solviria.rn.host.widget

import android.content.DialogInterface
import android.view.MotionEvent
import androidx.fragment.app.DialogFragment
import callback.Action
import com.solviria.rn.host.page.RNSceneParams

class RNTranslateDialog : DialogFragment() {
    var sceneParams: RNSceneParams? = null
        private set
    private var onSheetTopChanged: ((Int) -> Unit)? = null
    private var onOutsideSheetTouch: ((MotionEvent) -> Boolean)? = null
    private var onSheetSliding: Action<Unit>? = null
    private var onDialogDismissed: Action<Unit>? = null
    private var onDialogStateChanged: ((Int) -> Unit)? = null

    fun setOnSheetTopChanged(callback: ((Int) -> Unit)?) { onSheetTopChanged = callback }
    fun setOnOutsideSheetTouch(callback: ((MotionEvent) -> Boolean)?) { onOutsideSheetTouch = callback }
    fun setOnSheetSliding(callback: Action<Unit>?) { onSheetSliding = callback }
    fun setOnDialogDismissed(callback: Action<Unit>?) { onDialogDismissed = callback }
    fun setOnDialogStateChanged(callback: ((Int) -> Unit)?) { onDialogStateChanged = callback }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onDialogDismissed?.invoke()
    }

    companion object {
        fun newInstance(sceneParams: RNSceneParams): RNTranslateDialog =
            RNTranslateDialog().apply { this.sceneParams = sceneParams }
    }
}
