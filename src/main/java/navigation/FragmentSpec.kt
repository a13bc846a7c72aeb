package navigation

import android.os.Bundle
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass

/** A fragment to show, named by its class, with its arguments. */
data class FragmentSpec(val fragmentClass: KClass<out Fragment>, val arguments: Bundle? = null)
