package telsaria

/** A [TelsaRiaData] from the argument names some dialogs use (called with named arguments). */
fun TelsaRiaData(gestureRootViewId: Int, enable: Boolean, canSmoothScrollId: List<Int>): TelsaRiaData =
    TelsaRiaData(enabled = enable, gestureRootViewResId = gestureRootViewId, scrollableViewIdRes = canSmoothScrollId)
