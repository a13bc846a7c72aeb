// Stand-in for the Readium toolkit's input events (org.readium.r2.navigator.input, not served).
package org.readium.r2.navigator.input

import android.graphics.PointF
import org.readium.r2.shared.publication.Locator

/** Receives the user's input on a visual navigator; each handler returns true when it consumed it. */
interface InputListener {
    fun onTap(event: TapEvent, clickedBlank: Boolean, clickedLocator: Locator?): Boolean = false

    fun onDrag(event: DragEvent): Boolean = false

    fun onKey(event: KeyEvent): Boolean = false

    fun onLongClick() {}

    /** Any touch the navigator saw, handled or not. */
    fun onUserInput() {}
}

class TapEvent(val point: PointF)

class DragEvent(val type: Type, val start: PointF, val offset: PointF) {
    enum class Type { Start, Move, End }
}

class KeyEvent(val type: Type, val keyCode: Int) {
    enum class Type { Down, Up }
}
