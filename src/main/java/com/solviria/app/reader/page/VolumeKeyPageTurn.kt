/*
 * Turns one page forward or backward on an overflowable navigator, passing true so the move is
 * animated.
 */
package com.solviria.app.reader.page

import org.readium.r2.navigator.OverflowableNavigator

@OptIn(org.readium.r2.shared.ExperimentalReadiumApi::class)
private fun volumeKeyPageTurn(forward: Boolean, overflowNavigator: OverflowableNavigator) {
    if (forward) {
        overflowNavigator.goForward(true)
    } else {
        overflowNavigator.goBackward(true)
    }
}
