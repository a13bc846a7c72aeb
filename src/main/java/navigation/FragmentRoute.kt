package navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/** A fragment page to show: its class and its arguments. */
data class FragmentRoute(
    val fragmentClass: KClass<out Fragment>,
    val args: Bundle = Bundle(),
) {
    fun createFragment(): Fragment = fragmentClass.java.getDeclaredConstructor().newInstance().apply { arguments = args }
}
