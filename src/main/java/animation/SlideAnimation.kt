package animation

import android.view.View

/** A view that slides between a hidden and a shown translation (read when the slide runs). */
class SlideAnimation(val view: View) {
    var hiddenOffset: () -> Float = { 0f }
        private set
    var shownOffset: () -> Float = { 0f }
        private set

    fun offsets(hidden: () -> Float, shown: () -> Float): SlideAnimation = apply {
        hiddenOffset = hidden
        shownOffset = shown
    }
}

/** The slides a screen's menus make together. */
class AnimationState {
    val animations = mutableListOf<SlideAnimation>()

    fun add(animation: SlideAnimation) {
        animations += animation
    }
}
