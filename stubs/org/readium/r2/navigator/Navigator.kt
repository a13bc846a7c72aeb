// Stand-in for the Readium toolkit's navigator interfaces (org.readium.r2.navigator, not served):
// only the members that the project calls or overrides.
package org.readium.r2.navigator

import android.view.View
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.navigator.input.InputListener
import org.readium.r2.shared.publication.Link
import org.readium.r2.shared.publication.Locator

/** Shows a publication and moves through it. */
interface Navigator {
    val currentLocator: StateFlow<Locator>

    fun go(locator: Locator, animated: Boolean = false): Boolean

    fun go(link: Link, animated: Boolean = false): Boolean
}

/** A navigator that draws the publication in a view and takes the user's input. */
interface VisualNavigator : Navigator {
    val publicationView: View

    fun goForward(animated: Boolean = false): Boolean

    fun goBackward(animated: Boolean = false): Boolean

    fun addInputListener(listener: InputListener)

    suspend fun firstVisibleElementLocator(): Locator?

    suspend fun firstVisibleFullySentenceLocator(): Locator?

    suspend fun isLocatorVisible(locator: Locator): Boolean

    suspend fun compareLocatorsWhenSamePage(locator: Locator, other: Locator): Boolean

    /** Whether read-aloud may move the view to [locator] on its own; any place by default. */
    suspend fun canAutoNavigateTo(locator: Locator): Boolean = true

    /** Scrolls [locator] into the comfortable reading band; false when nothing moved. */
    suspend fun scrollTtsLocatorIntoComfortZone(locator: Locator): Boolean = false
}

/** A visual navigator whose content overflows the view: paginated or scrolled. */
interface OverflowableNavigator : VisualNavigator {
    val overflow: StateFlow<Overflow>

    interface Overflow {
        val scroll: Boolean get() = false
        val isTwoPage: Boolean
        val isOneHandedMode: Boolean
        val isClickToPage: Boolean
    }
}
