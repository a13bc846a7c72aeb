/*
 * Binds a RedDotView's dot to RedDotManager.seenPaths: the dot is set at once from the current
 * value, then kept in step while the view's lifecycle owner lives.
 */
package com.solviria.mid.commonbiz.reddot

import androidx.core.view.doOnAttach
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

object RedDotBindingAdapter {
    /** Shows the dot on [view] until [RedDotManager] marks [path] seen. */
    @JvmStatic
    fun bindRedDot(view: RedDotView, path: String) {
        // Set before attach so the first frame is already right.
        view.showDot = path !in RedDotManager.seenPaths.value
        view.doOnAttach {
            // With no lifecycle owner the dot keeps this first value.
            val owner = view.findViewTreeLifecycleOwner() ?: return@doOnAttach
            owner.lifecycleScope.launch {
                RedDotManager.seenPaths.collect { view.showDot = path !in it }
            }
        }
    }
}
