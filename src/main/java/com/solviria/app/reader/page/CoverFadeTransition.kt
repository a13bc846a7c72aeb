/*
 * Animates a view's alpha between fixed values rather than measured ones. The captured start and
 * end values are constants chosen by reverse, and createAnimator turns them into a single alpha
 * animator.
 */
package com.solviria.app.reader.page

import android.animation.Animator
import android.animation.ObjectAnimator
import android.transition.Transition
import android.transition.TransitionValues
import android.view.View
import android.view.ViewGroup

/**
 * 打开/返回阅读页时封面的淡入淡出：进场从透明到不透明，[reverse]（退场）反之。
 */
class CoverFadeTransition(private val reverse: Boolean) : Transition() {

    override fun captureStartValues(transitionValues: TransitionValues) {
        transitionValues.values[PROP_ALPHA] = if (reverse) 1f else 0f
    }

    override fun captureEndValues(transitionValues: TransitionValues) {
        transitionValues.values[PROP_ALPHA] = if (reverse) 0f else 1f
    }

    override fun createAnimator(sceneRoot: ViewGroup, startValues: TransitionValues?, endValues: TransitionValues?): Animator? {
        // Uses the end view, or the start view when only that one exists. Without a view, or
        // without either alpha value, no animation runs.
        val view = endValues?.view ?: startValues?.view ?: return null
        val from = startValues?.values?.get(PROP_ALPHA) as? Float ?: return null
        val to = endValues?.values?.get(PROP_ALPHA) as? Float ?: return null
        return ObjectAnimator.ofFloat(view, View.ALPHA, from, to)
    }

    private companion object {
        const val PROP_ALPHA = "reader:coverFade:alpha"
    }
}
