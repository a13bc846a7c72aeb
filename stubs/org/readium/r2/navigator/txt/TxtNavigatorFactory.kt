// Stand-in for the Readium TXT navigator factory (not served): builds the navigator fragments of
// one publication.
package org.readium.r2.navigator.txt

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.navigator.preferences.Configurable
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/** [S], [P] and [E] are the navigator's settings, preferences and preferences editor. */
class TxtNavigatorFactory<S : Configurable.Settings, P : Configurable.Preferences<P>, E>(
    val publication: Publication,
) {
    /** The factory that the fragment manager makes the navigator with, at [initialLocator]. */
    fun createFragmentFactory(
        initialLocator: Locator?,
        // A value or a flow of them; the plain-text stand-in applies none.
        initialPreferences: Any? = null,
        modelProvider: Any? = null,
        listener: TxtNavigatorFragment.Listener? = null,
        configOptions: TxtNavigatorFragment.Configuration = TxtNavigatorFragment.Configuration(),
    ): FragmentFactory = object : FragmentFactory() {
        override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
            if (className == TxtNavigatorFragment::class.java.name) {
                TxtNavigatorFragment(publication, initialLocator, listener ?: modelProvider as? TxtNavigatorFragment.Listener, configOptions)
            } else {
                super.instantiate(classLoader, className)
            }
    }
}
