package com.solviria.app.reader.page

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentFactory
import androidx.fragment.app.commitNow
import analytics.AnalyticsEvent
import com.solviria.app.reader.R
import com.solviria.app.reader.Reader
import org.readium.r2.navigator.NavigatorFragment
import org.readium.r2.shared.publication.Locator
import reader.session.BaseReaderInit
import reader.session.ReaderInitData

/**
 * A reader whose pages a navigator fragment draws (EPUB, PDF): the navigator is built from the
 * opened book, put in the page area and moved to the book's saved place.
 */
abstract class NavigatorReaderFragment<N : NavigatorFragment> : VisualReaderFragment() {

    abstract override val navigator: N

    /** The navigator's class; [createNavigator] builds it for the opened book, null when the book is not of this kind. */
    protected abstract val navigatorClass: Class<N>

    protected abstract fun createNavigator(init: ReaderInitData): N?

    /** Where the opened book starts. */
    protected open fun initialLocation(init: ReaderInitData): Locator? = (init as? BaseReaderInit)?.initialLocation

    private var readerInit: ReaderInitData? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Not a book of this kind: no navigator can be built for it.
        val init = viewModel.publicationOrEmpty.takeIf { createNavigator(it) != null }
        readerInit = init
        childFragmentManager.fragmentFactory = object : FragmentFactory() {
            override fun instantiate(classLoader: ClassLoader, className: String): Fragment =
                if (className == navigatorClass.name && init != null) createNavigator(init)
                    ?: super.instantiate(classLoader, className) else super.instantiate(classLoader, className)
        }
        super.onCreate(savedInstanceState)
        // Not a book of this kind: the reader closes, after the fragment's own onCreate has run.
        if (init == null) requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The navigator goes into the page area before the reader's own setup, which reaches it.
        if (readerInit != null && childFragmentManager.findFragmentByTag(NAVIGATOR_TAG) == null) {
            // No arguments here: they would replace those the navigator was built with.
            childFragmentManager.commitNow {
                add(R.id.fragment_content_container, navigatorClass, null, NAVIGATOR_TAG)
            }
            readerInit?.let(::initialLocation)?.let { currentNavigator()?.go(it) }
        }
        super.onViewCreated(view, savedInstanceState)
        // The navigator takes the kept preferences, and each change, while the page shows.
        currentNavigator()?.let { viewModel.userPreferencesViewModel?.bind(it, viewLifecycleOwner) }
        // Jumps the view model asks for (table of contents, note list, links).
        viewModel.bottomSheetEvent.observe(viewLifecycleOwner) { event ->
            val request = event.getContentIfNotHandled() ?: return@observe
            goToLocator(request.locator, request.animated)
        }
    }

    /** The navigator in the page area, once it is there. */
    protected fun currentNavigator(): N? = navigatorClass.cast(childFragmentManager.findFragmentByTag(NAVIGATOR_TAG))

    override fun onContentReady() {
        Reader.emitAnalytics(AnalyticsEvent("Reader_Show_Menu"))
    }

    // The stand-in navigators draw plain text: no style or text decoration to hand them.
    override fun applyReaderStyle() {}

    override fun applyReaderTextDecoration() {}

    override fun refreshReaderContent() {
        navigator.go(navigator.currentLocator.value)
    }

    private companion object {
        const val NAVIGATOR_TAG = "navigator"
    }
}
