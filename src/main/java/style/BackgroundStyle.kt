/*
 * Resolves a view's colour from a resource id through ContextCompat; ColorStyle is the only
 * variant here, and getDefault wraps the platform's transparent colour.
 */
package style

import android.content.Context
import androidx.core.content.ContextCompat

/** A colour that a view shows, named by resource. */
sealed class BackgroundStyle {

    abstract fun resolveColor(context: Context): Int

    data class ColorStyle(val resourceId: Int) : BackgroundStyle() {
        override fun resolveColor(context: Context): Int = ContextCompat.getColor(context, resourceId)
    }

    companion object {
        /**
         * Lets Java callers write BackgroundStyle.getDefault().
         */
        @JvmStatic
        fun getDefault(): BackgroundStyle = ColorStyle(android.R.color.transparent)
    }
}
