package dialog

import android.content.Context
import androidx.annotation.StringRes

/** Text for a view: given as it is, or a string resource read with the view's context. */
sealed class TextValue {
    abstract fun resolve(context: Context): CharSequence

    data class Text(val text: CharSequence) : TextValue() {
        override fun resolve(context: Context): CharSequence = text
    }

    /** [args] fill the resource's format placeholders. */
    data class Res(@StringRes val resId: Int, val args: List<Any> = emptyList()) : TextValue() {
        constructor(@StringRes resId: Int, vararg args: Any) : this(resId, args.toList())

        override fun resolve(context: Context): CharSequence =
            if (args.isEmpty()) context.getText(resId) else context.getString(resId, *args.toTypedArray())
    }
}
