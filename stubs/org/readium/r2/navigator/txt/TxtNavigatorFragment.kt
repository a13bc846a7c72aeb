// Stand-in for the Readium TXT navigator (not served; a renderer): the text file's chapters as
// pages of text.
package org.readium.r2.navigator.txt

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.lifecycle.lifecycleScope
import font.FontDeclaration
import kotlinx.coroutines.launch
import org.readium.r2.navigator.SimpleTextNavigatorFragment
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import selection.SelectionMenuListener

class TxtNavigatorFragment(
    publication: Publication,
    private val initialLocator: Locator? = null,
    private val listener: Listener? = null,
    val configuration: Configuration = Configuration(),
) : SimpleTextNavigatorFragment(publication) {

    /** Told of each page shown: its index (from 0), the page count and its place. */
    interface Listener {
        fun onPageChanged(pageIndex: Int, totalPages: Int, locator: Locator) {}
    }

    /** The navigator's set-up: the fonts it may draw with. */
    class Configuration {
        val fontFamilyDeclarations = mutableListOf<FontDeclaration>()

        fun addFontFamilyDeclaration(declaration: FontDeclaration) {
            fontFamilyDeclarations += declaration
        }

        companion object {
            operator fun invoke(build: Configuration.() -> Unit): Configuration = Configuration().apply(build)
        }
    }

    private var selectionMenuListener: SelectionMenuListener? = null

    /** Space kept clear above and below the text (the page header and footer). */
    var contentInsets: ContentInsets = ContentInsets(0, 0)
        private set

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initialLocator?.let { go(it) }
        applyInsets(view)
        viewLifecycleOwner.lifecycleScope.launch {
            currentLocator.collect { locator ->
                val total = publication.readingOrder.size.coerceAtLeast(1)
                listener?.onPageChanged((locator.locations.position ?: 1) - 1, total, locator)
            }
        }
    }

    fun setContentInsets(insets: ContentInsets) {
        contentInsets = insets
        view?.let(::applyInsets)
    }

    private fun applyInsets(view: View) {
        view.setPadding(view.paddingLeft, contentInsets.top, view.paddingRight, contentInsets.bottom)
    }

    fun setSelectionMenuListener(listener: SelectionMenuListener?) {
        selectionMenuListener = listener
    }

    /** Drops the text selection and its menu. */
    fun clearSelection() {
        view?.findFocus()?.let { (it as? TextView)?.clearFocus() }
        selectionMenuListener?.hideSelectionMenu()
    }

    companion object {
        /** For a reader restored without its book: the navigator's place is held by an empty fragment. */
        fun createDummyFactory(engineProvider: Any? = null): FragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == TxtNavigatorFragment::class.java.name) Fragment() else super.instantiate(classLoader, className)
        }
    }
}

/** Space in pixels kept clear above ([top]) and below ([bottom]) the text. */
data class ContentInsets(val top: Int, val bottom: Int)
