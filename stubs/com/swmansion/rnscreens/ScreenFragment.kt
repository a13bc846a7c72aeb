// Stand-in for react-native-screens' ScreenFragment (React Native's host is not rebuilt): a plain
// fragment that keeps the last transition progress it was told of; there is no JS side to send it to.
package com.swmansion.rnscreens

import androidx.fragment.app.Fragment

open class ScreenFragment : Fragment() {

    var transitionProgress: Float = 0f
        private set
    var isClosing: Boolean = false
        private set

    fun dispatchTransitionProgressEvent(alpha: Float, closing: Boolean) {
        transitionProgress = alpha
        isClosing = closing
    }
}
