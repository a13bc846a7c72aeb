/*
 * Gives a FragmentFactory that builds NativeNavigatorFragment from the publication, initial
 * locator and book path captured when the factory is made. It sets both listeners on each fragment
 * it creates. Any other class name goes to the default FragmentFactory.
 */
package com.solviria.reader.nativ.navigator

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication

/**
 * Creates a FragmentFactory that builds NativeNavigatorFragment for the given
 * publication and attaches the listeners.
 */
class NativeNavigatorFactory(
    private val publication: Publication,
    private val bookFilePath: String? = null,
) {
    fun createFragmentFactory(
        initialLocator: Locator?,
        listener: NativeNavigatorFragment.Listener? = null,
        paginationListener: NativeNavigatorFragment.PaginationListener? = null,
    ): FragmentFactory {
        return object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment {
                // Each matching call makes a new fragment with the same captured initialLocator
                // and sets the listeners again on that instance.
                return if (className == NativeNavigatorFragment::class.java.name) {
                    NativeNavigatorFragment.newInstance(publication, initialLocator, bookFilePath).also {
                        it.setListener(listener)
                        it.setPaginationListener(paginationListener)
                    }
                } else {
                    super.instantiate(classLoader, className)
                }
            }
        }
    }
}
