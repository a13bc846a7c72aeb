package telsaria

/** A [TelsaRiaData] from the names the multi-role voice selector uses (named arguments only, hence the order). */
fun TelsaRiaData(blockGestureViews: List<Int>, support: Boolean, gestureView: Int): TelsaRiaData =
    TelsaRiaData(enabled = support, gestureRootViewResId = gestureView, scrollableViewIdRes = blockGestureViews)
