// Stand-in for the Readium toolkit's Decoration API (not served): styled marks laid over a publication.
package org.readium.r2.navigator

import android.graphics.RectF
import androidx.annotation.ColorInt
import kotlin.reflect.KClass
import org.readium.r2.shared.publication.Locator

data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) {
    interface Style {
        data class Highlight(@ColorInt val tint: Int, val isActive: Boolean = false) : Style

        data class Underline(@ColorInt val tint: Int, val isActive: Boolean = false) : Style

        data class Note(@ColorInt val tint: Int, val isActive: Boolean = false) : Style
    }
}

/** A navigator that draws decorations, in named groups, and reports taps on them. */
interface DecorableNavigator : Navigator {
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)

    fun <T : Decoration.Style> supportsDecorationStyle(style: KClass<T>): Boolean

    fun addDecorationListener(group: String, listener: Listener)

    fun removeDecorationListener(listener: Listener)

    interface Listener {
        /** True when the tap was handled. */
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    /** A tap on [decoration] of [group], at [rect] (view coordinates) when known. */
    data class OnActivatedEvent(val decoration: Decoration, val group: String, val rect: RectF? = null)
}
